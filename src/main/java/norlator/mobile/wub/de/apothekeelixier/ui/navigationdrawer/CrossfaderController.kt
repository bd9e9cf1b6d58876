/*
 * Moves a content view and a drawer view into an inflated sliding-pane layout, so the drawer sits
 * in a fixed-width panel beside the content, and reports pane movement to
 * DrawerLayout.DrawerListener callbacks. The setters for content, drawer and both widths must run
 * before attachLayout, which takes the content out of its parent and rebuilds the hierarchy around
 * it. attachLayout also installs the slide listener, which fans pane events out to every listener
 * registered through addDrawerListener. openPanel, closePanel, togglePanel and isPanelOpen act on
 * the pane that attachLayout creates and do nothing before then.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CrossfaderController {
    /**
     * Width of the drawer panel; attachLayout throws unless it is at least secondaryWidth.
     */
    private var primaryWidth: Int = 0
    private var secondaryWidth: Int = 0
    private var mainContent: View? = null
    private var drawerView: View? = null
    /**
     * Layout inflated by attachLayout; it must contain the pane, panel, overlay and real_content
     * ids looked up there.
     */
    private val layoutRes: Int = R.layout.crossfader_overlapping
    private var slidingPane: SlidingPaneLayout? = null
    private var inflatedView: View? = null
    /**
     * A HashSet, so adding the same listener twice still notifies it once per event.
     */
    private val listeners = HashSet<DrawerLayout.DrawerListener>()

    fun addDrawerListener(listener: DrawerLayout.DrawerListener) {
        listeners.add(listener)
    }

    /**
     * Requires setContentView to have been given a view that currently has a ViewGroup parent, or
     * the non-null assertion or the cast fails.
     */
    fun attachLayout(savedInstanceState: Bundle?) {
        if (primaryWidth < secondaryWidth) {
            throw RuntimeException("the first layout has to be the layout with the greater width")
        }

        val parentView = mainContent!!.parent as ViewGroup
        // The content must leave its old parent first, because a view can have only one parent and
        // the later addView into realContent would otherwise fail.
        parentView.removeView(mainContent)
        val newParent = LayoutInflater.from(mainContent!!.context).inflate(layoutRes, parentView, false)
        inflatedView = newParent
        parentView.addView(newParent)
        slidingPane = newParent.findViewById<SlidingPaneLayout>(R.id.pane)

        slidingPane?.let {
            // A color of 0 is fully transparent, so neither side of the pane is tinted while
            // sliding.
            it.setSliderFadeColor(0)
            it.setCoveredFadeColor(0)
            it.setShadowResourceRight(R.drawable.material_drawer_shadow_right)
        }

        val panel = newParent.findViewById<ViewGroup>(R.id.panel)
        val overlay = newParent.findViewById<ViewGroup>(R.id.overlay)
        val realContent = newParent.findViewById<ViewGroup>(R.id.real_content)
        //applying the primary width to the panel
        val panelLp = panel.layoutParams
        panelLp.width = primaryWidth

        LayoutHelper.applyWidth(overlay, secondaryWidth)
        LayoutHelper.applyWidth(realContent, secondaryWidth)

        // The drawer view gets primaryWidth as its width and full height, so setDrawerView must
        // have been called first.
        panel.addView(drawerView, primaryWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        realContent.addView(mainContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // A null bundle or a missing key both count as closed.
        val open = savedInstanceState?.getBoolean("STATE_OPEN", false) ?: false
        val pane = slidingPane
        if (open) {
            pane?.openPane()
        } else {
            pane?.closePane()
        }
        overlay.setOnClickListener { slidingPane?.closePane() }
        // setOnClickListener marks the overlay clickable, so this line must follow it; the overlay
        // only catches taps, which close the pane, while it is open.
        overlay.isClickable = open
        attachPanelListener(overlay)
    }

    private fun attachPanelListener(overlay: ViewGroup) {
        // The overlay starts invisible; a slide offset of 0.5 then makes it half opaque, and a
        // full slide makes it fully opaque.
        overlay.alpha = 0f
        val sl = object : SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                overlay.alpha = slideOffset
                for (drawerListener in listeners) {
                    drawerListener.onDrawerSlide(panel, slideOffset)
                    // Every slide step reports STATE_DRAGGING, while the opened and closed
                    // callbacks report STATE_IDLE, which maps pane events onto DrawerLayout
                    // states.
                    drawerListener.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING)
                }
            }

            override fun onPanelOpened(panel: View) {
                for (drawerListener in listeners) {
                    drawerListener.onDrawerOpened(panel)
                    drawerListener.onDrawerStateChanged(DrawerLayout.STATE_IDLE)
                }
                overlay.isClickable = true
            }

            override fun onPanelClosed(panel: View) {
                for (drawerListener in listeners) {
                    drawerListener.onDrawerClosed(panel)
                    drawerListener.onDrawerStateChanged(DrawerLayout.STATE_IDLE)
                }
                overlay.isClickable = false
            }
        }
        slidingPane?.setPanelSlideListener(sl)
    }

    fun closePanel() {
        slidingPane?.closePane()
    }

    fun isPanelOpen(): Boolean {
        // Returns false until attachLayout has created the pane.
        return slidingPane?.isOpen() ?: false
    }

    fun openPanel() {
        slidingPane?.openPane()
    }

    fun setContentView(mContentView: View?) {
        this.mainContent = mContentView
    }

    fun setDrawerView(drawerView: View?) {
        this.drawerView = drawerView
    }

    fun setPrimaryWidth(primaryWidth: Int) {
        this.primaryWidth = primaryWidth
    }

    fun setSecondaryWidth(secondaryWidth: Int) {
        this.secondaryWidth = secondaryWidth
    }

    fun togglePanel() {
        if (slidingPane != null) {
            if (isPanelOpen()) {
                slidingPane!!.closePane()
            } else {
                slidingPane!!.openPane()
            }
        }
    }
}

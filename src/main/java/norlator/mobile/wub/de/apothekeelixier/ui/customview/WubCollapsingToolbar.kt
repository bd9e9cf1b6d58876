/*
 * Builds a collapsing app-bar header from a fixed layout, with optional action and info bars
 * inflated from XML attributes, and restyles it as the parent AppBarLayout scrolls. Offset changes
 * and every layout pass call updateAppearance, which turns the current offset into a fraction and
 * skips work when it has not changed. That fraction drives the info bar's fade, the toolbar
 * background and title fade, and the menu icon tint. The listener is registered only while
 * attached to a window, and the parent must be an AppBarLayout.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.customview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.MenuItemCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout


import kotlin.math.max
import kotlin.math.min

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class WubCollapsingToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CollapsingToolbarLayout(context, attrs, defStyleAttr) {

    /**
     * Used through iconDrawable, which reads its navigation icon layer; null if the inflated
     * layout has no R.id.toolbar.
     */
    val customToolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    /**
     * Read once on first use; the tint code below reuses this reference instead
     * of looking it up again.
     */
    private val iconDrawable by lazy { (customToolbar?.navigationIcon as? LayerDrawable)?.findDrawableByLayerId(R.id.icon) }
    /**
     * Starts at -1, outside any fraction getScrollFraction returns, so the first updateAppearance
     * call always applies styling.
     */
    private var scrollProgress = -1f
    /**
     * True while icons carry the white tint applied at fraction 1; updateMenuIcons retints only
     * when this flag changes.
     */
    private var collapsed: Boolean = false

    /**
     * Tint for the navigation, overflow and menu icons whenever the fraction is below 1.
     */
    var themerToolbarContentColor: Int = Color.WHITE
    /**
     * Set in init from styleable index 2, default white; updateToolbarAlpha fades the title from
     * this colour.
     */
    var baseTitleColor: Int

    private val offsetChangedListener = AppBarLayout.OnOffsetChangedListener { _, _ ->
        updateAppearance()
    }

    init {
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.custom_wub_colapsing_toolbar, this, true)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.WubCollapsingToolbar)
        // -1 marks an absent attribute, so the matching bar container is left empty.
        val actionBarId = attributes.getResourceId(0, -1)
        val infoBarId = attributes.getResourceId(1, -1)
        baseTitleColor = attributes.getColor(2, Color.WHITE)
        attributes.recycle()
        // Placeholder colour only; the first updateAppearance replaces it with baseTitleColor at
        // the computed alpha.
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        if (actionBarId != -1) {
            val actionView = root.findViewById<FrameLayout>(R.id.drug_action_bar)
            inflater.inflate(actionBarId, actionView, true)
        }
        if (infoBarId != -1) {
            val infoView = root.findViewById<FrameLayout>(R.id.drug_info_bar)
            inflater.inflate(infoBarId, infoView, true)
        }
    }

    /**
     * Casts the parent on each access, so a different parent type throws ClassCastException.
     */
    private val appBar: AppBarLayout
        get() = parent as AppBarLayout

    // 1 when the app bar is fully expanded, 0 when it is fully collapsed
    private fun getScrollFraction(): Float {
        val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?
        val topToCurrentOffset = behavior?.topAndBottomOffset ?: 0
        val totalScroll = appBar.totalScrollRange
        // The offset runs from 0 (expanded) to -totalScroll (collapsed); with a range of 200 and
        // offset -50, scrolled is 150 and the fraction is 0.75.
        val scrolled = max(topToCurrentOffset + totalScroll, 0)
        return if (totalScroll > 0) scrolled.toFloat() / totalScroll else 0f
    }

    /**
     * Keeps the RGB channels and replaces alpha; alpha 0.5 gives 127.
     */
    private fun withAlpha(color: Int, alpha: Float): Int = Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    private fun updateAppearance() {
        val progress = getScrollFraction()
        if (progress == scrollProgress) {
            return
        }
        scrollProgress = progress
        updateInfoBar(progress)
        updateToolbarAlpha(progress)
        updateMenuIcons(progress)
    }

    private fun updateInfoBar(progress: Float) {
        // Fully collapsed (fraction 0) hides the bar but keeps its space, since INVISIBLE is used
        // rather than GONE.
        val visibility = if (progress > 0f) View.VISIBLE else View.INVISIBLE
        val infoBar = findViewById<FrameLayout>(R.id.drug_info_bar)
        infoBar.alpha = min(progress, 1f)
        infoBar.visibility = visibility
    }

    private fun updateMenuIcons(progress: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Retints only when the fraction reaches 1 or first leaves it; all other frames return
            // early.
            if (progress == 1f) {
                collapsed = true
            } else if (collapsed) {
                collapsed = false
            } else {
                return
            }
            val overflowIcon = findViewById<Toolbar>(R.id.toolbar)?.overflowIcon
            (listOf(iconDrawable, overflowIcon)).filterNotNull().forEach {
                val color = if (collapsed) Color.WHITE else themerToolbarContentColor
                it.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
            val menu = findViewById<Toolbar>(R.id.toolbar)?.menu ?: return
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                MenuItemCompat.setIconTintList(item,
                        if (collapsed) {
                            ColorStateList.valueOf(Color.WHITE)
                        } else {
                            ColorStateList.valueOf(themerToolbarContentColor)
                        })
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun updateToolbarAlpha(progress: Float) {
        // Fraction 0.25 gives inverted 0.75, toolbar background alpha 191 and icon background
        // layer alpha 64, so the two cross-fade.
        val inverted = 1f - progress
        val invAlpha = (inverted * 255).toInt()
        findViewById<Toolbar>(R.id.toolbar)?.background?.mutate()?.alpha = 0
        findViewById<Toolbar>(R.id.toolbar)?.setTitleTextColor(withAlpha(baseTitleColor, inverted))
        findViewById<Toolbar>(R.id.toolbar)?.background?.mutate()?.alpha = invAlpha
        val drawable = (findViewById<Toolbar>(R.id.toolbar)?.navigationIcon as? LayerDrawable)?.findDrawableByLayerId(R.id.background)
        drawable?.alpha = 255 - invAlpha
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow so a detached view does not keep
        // receiving offset callbacks.
        appBar.addOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appBar.removeOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Applies styling after each layout so the header is correct before any scroll event
        // arrives.
        updateAppearance()
    }

    fun hideToolbarImage(){
        val img = findViewById<ImageView>(R.id.toolbar_image)
        img.visibility = View.GONE
        val appbarLayout = parent as? AppBarLayout
        appbarLayout?.let {
            it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Reassigning the same params object makes the view request a new layout so the
            // WRAP_CONTENT height takes effect.
            it.layoutParams = it.layoutParams
        }
    }
}

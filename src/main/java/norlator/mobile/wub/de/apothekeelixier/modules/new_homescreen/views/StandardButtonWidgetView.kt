/*
 * Base home-screen button view. Assigning model inflates a fresh widget layout into this
 * FrameLayout, then sizes and places it from the model's frame scaled by DimensionUtils. A
 * full-size clickable function frame sits on top of the layout. Subclasses override bindModel,
 * call it first, then lay out their extra views. Clicks are forwarded to onButtonWidgetClick, and
 * the pressed highlight comes from the model's colour.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class StandardButtonWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The handler is read at click time, so one assigned after binding still takes effect.
     */
    var onButtonWidgetClick: (View) -> Unit = defaultClickHandler

    /**
     * The initializer writes the backing field without the setter, so nothing is inflated until a
     * model is assigned. The field is set before bindModel is called so that setupFunctionFrame
     * reads the new highlight colour.
     */
    var model: ButtonWidget = defaultModel
        set(value) {
            field = value
            bindModel(value)
        }

    companion object {
        private val defaultModel = ButtonWidget.StandardButtonWidget()
        // Does nothing until a click handler is set
        private val defaultClickHandler: (View) -> Unit = {}
    }

    open fun bindModel(model: ButtonWidget) {
        val layout = inflateLayout(model)
        setupFunctionFrame(layout)
    }

    private fun setupFunctionFrame(layout: FrameLayout) {
        layout.findViewById<ImageView>(R.id.hs_function_frame).run {
            layoutParams = matchParentFrameLayoutParams

            setOnClickListener({ view -> onButtonWidgetClick(view) })

            // Only the pressed state has a drawable, so the highlight colour shows while the view
            // is pressed and nothing is drawn otherwise.
            val stateList = StateListDrawable().apply {
                val color = ColorDrawable(model.highlightColor)
                addState(intArrayOf(android.R.attr.state_pressed), color)
            }
            background = stateList
        }
    }

    private fun inflateLayout(model: ButtonWidget): FrameLayout {
        // With attachToRoot true, inflate returns the root, so the layout params and position
        // below apply to this view. A model bound before is removed with its views.
        removeAllViews()
        val layout = LayoutInflater.from(context).inflate(R.layout.hs_widget_layout, this, true) as FrameLayout

        // Example: a frame 100 wide at scale factor 1.5 gives 150 px; fractions are truncated.
        val widgetWidth = (model.frame.width() * DimensionUtils.scaleFactor()).toInt()
        val widgetHeight = (model.frame.height() * DimensionUtils.scaleFactor()).toInt()

        layout.layoutParams = RelativeLayout.LayoutParams(widgetWidth, widgetHeight)

        when (model.anchorType) {
            else -> {}
        }

        layout.x = scaledPositionX(model)
        layout.y = scaledPositionY(model)
        return layout
    }

    private val matchParentFrameLayoutParams: FrameLayout.LayoutParams
        get() =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    /**
     * Anchored widgets are placed by DimensionUtils from the anchor type and the scaled width.
     * Others use the frame's left edge, scaled. Anchor type NONE counts as unanchored.
     */
    private fun scaledPositionX(model: ButtonWidget) = with(model) {
        val widgetWidth = (frame.width() * DimensionUtils.scaleFactor()).toInt()
        if (isAnchored()) {
            DimensionUtils.anchoredX(anchorType, widgetWidth)
        } else {
            DimensionUtils.scaledX(frame.left)
        }
    }

    private fun scaledPositionY(model: ButtonWidget) = with(model) {
        val widgetHeight = (frame.height() * DimensionUtils.scaleFactor()).toInt()
        if (isAnchored()) {
            DimensionUtils.anchoredY(anchorType, widgetHeight)
        } else {
            DimensionUtils.scaledY(frame.top)
        }
    }

    private fun ButtonWidget.isAnchored(): Boolean =
        anchorType != HomeScreenWidget.AnchorType.NONE
}

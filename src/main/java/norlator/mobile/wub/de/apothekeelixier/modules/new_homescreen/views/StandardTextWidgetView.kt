/*
 * Places and sizes a home screen text block from a TextWidget model inside this FrameLayout.
 * Assigning model clears the children, inflates one layout, sizes it from the model frame times
 * DimensionUtils.scaleFactor and places it at an anchor position or at the scaled frame origin.
 * headingText, bodyText and textRatio then write into that layout's text views, so a model must be
 * bound first, and a later model assignment brings new views without reapplying earlier text or
 * styling. setAutoSizedTextViewIfRequiredForTextWidgets turns uniform auto-sizing on only when the
 * measured text is taller than a given height.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.widget.TextViewCompat

import com.devspark.robototextview.widget.RobotoTextView

import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.TextWidget
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

import com.devspark.robototextview.RobotoTypefaces

import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class StandardTextWidgetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Assigned by the initializer, not the setter, so no layout exists until model is first
         * assigned.
         */
        private val emptyModel = TextWidget.InfoWidget()
        private val defaultClickListener: (View) -> Unit = { _ -> }
    }

    /**
     * Read at click time by the listener set in inflateWidget, so replacing it takes effect
     * without rebinding.
     */
    var onTextWidgetClickListener: ((View) -> Unit) = defaultClickListener
    /**
     * Each assignment runs bindModel, which replaces the layout in this view with a new one.
     */
    var model: TextWidget = emptyModel
        set(value) {
            field = value
            bindModel(value)
        }

    var headingText: String = ""
        set(value) {
            field = value
            // findViewById searches the inflated layout, so this needs a bound model.
            findViewById<RobotoTextView>(R.id.hs_widget_heading_text).text = headingText

        }
    var bodyText: String = ""
        set(value) {
            field = value
            findViewById<RobotoTextView>(R.id.hs_widget_body_text).text = bodyText
        }
    /**
     * Scales both model font sizes: at 0.75 a headingFontSize of 20 becomes 15 dip. It restyles
     * from the current model, so reassign it after binding a new model.
     */
    var textRatio: Float = 0.75f
        set(value) {
            field = value

            val widgetTextView = findViewById<RobotoTextView>(R.id.hs_widget_heading_text)
            val bodyTextView = findViewById<RobotoTextView>(R.id.hs_widget_body_text)

            widgetTextView.gravity = model.fontAlignment.alignment
            widgetTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textRatio * model.headingFontSize))
            widgetTextView.setTextColor(model.headingColor)
            RobotoTypefaces.setUpTypeface(widgetTextView, RobotoTypefaces.obtainTypeface(widgetTextView.context, model.headingFont.typeface))
            widgetTextView.setLineSpacing(0f, 1.55f)

            bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textRatio * model.bodyFontSize))
            bodyTextView.gravity = model.fontAlignment.alignment
            bodyTextView.setTextColor(model.bodyColor)
            RobotoTypefaces.setUpTypeface(bodyTextView, RobotoTypefaces.obtainTypeface(bodyTextView.context, model.bodyFont.typeface))
            bodyTextView.setLineSpacing(0f, 1.55f)
        }

    private fun horizontalPosition(widget: TextWidget): Float {
        // anchoredX uses this scaled width; the unanchored case scales only the frame's left edge.
        val width = (widget.frame.width() * DimensionUtils.scaleFactor()).toInt()
        return if (hasAnchor(widget)) DimensionUtils.anchoredX(widget.anchorType, width)
        else DimensionUtils.scaledX(widget.frame.left)
    }

    private fun verticalPosition(widget: TextWidget): Float {
        val height = (widget.frame.height() * DimensionUtils.scaleFactor()).toInt()
        return if (hasAnchor(widget)) DimensionUtils.anchoredY(widget.anchorType, height)
        else DimensionUtils.scaledY(widget.frame.top)
    }

    private fun inflateWidget(widget: TextWidget): ViewGroup {
        val width = (widget.frame.width() * DimensionUtils.scaleFactor()).toInt()
        val height = (widget.frame.height() * DimensionUtils.scaleFactor()).toInt()

        // Leaves just one inflated layout as a child, so the findViewById calls below reach its
        // text views.
        removeAllViews()
        // With attachToRoot true, inflate adds the layout to this view and returns this view
        // itself, so the size, click listener and position below apply to this
        // StandardTextWidgetView.
        val widgetView = LayoutInflater.from(this@StandardTextWidgetView.context)
                .inflate(R.layout.hs_openhrs_layout, this@StandardTextWidgetView, true) as ViewGroup
        widgetView.layoutParams = LayoutParams(width, height)

        widgetView.setOnClickListener { onTextWidgetClickListener.invoke(it) }
        val widgetTitle = findViewById<RobotoTextView>(R.id.hs_widget_heading_text)
        val bodyTitle = findViewById<RobotoTextView>(R.id.hs_widget_body_text)
        // A font size of 1 or less hides that text: 0 hides it, 12 shows it.
        widgetTitle.setVisible(widget.headingFontSize > 1)
        bodyTitle.setVisible(widget.bodyFontSize > 1)

        widgetView.x = horizontalPosition(widget)
        widgetView.y = verticalPosition(widget)
        return widgetView
    }

    private fun hasAnchor(widget: TextWidget): Boolean {
        return widget.anchorType != HomeScreenWidget.AnchorType.NONE
    }

    /**
     * Measures both views up to layoutWidth wide with unlimited height: body 80 px plus title 40
     * px against a layoutHeight of 100 turns on auto-sizing from 4 to 16 sp in 1 sp steps; a
     * layoutHeight of 120 or more turns it off.
     */
    fun setAutoSizedTextViewIfRequiredForTextWidgets(layoutHeight: Int,layoutWidth:Int){
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.AT_MOST)

        val title = findViewById<RobotoTextView>(R.id.hs_widget_heading_text)
        val bodyText = findViewById<RobotoTextView>(R.id.hs_widget_body_text)
        bodyText.measure(widthSpec, heightSpec)
        title.measure(widthSpec, heightSpec)

        val contentRequiredHeight = bodyText.measuredHeight + title.measuredHeight
        if (layoutHeight < contentRequiredHeight) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(bodyText, 4, 16, 1,
                    TypedValue.COMPLEX_UNIT_SP)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 4, 16, 1,TypedValue.COMPLEX_UNIT_SP)
        }else{
            // Type 0 means no auto-sizing, so the text keeps its set size.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(title,0)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(bodyText,0)
        }
    }

    open fun bindModel(model: TextWidget) {
        inflateWidget(model)
    }
}

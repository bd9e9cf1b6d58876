/*
 * Wraps a WubEmptyView and a reload button, found by child position after inflation, and forwards
 * the text, button label and image resources to them from attributes or properties. Clicks reach
 * onReload only while the view is attached, because the button's listener is set on attach and
 * cleared on detach. Background tint calls are passed straight to the button, so tinting this view
 * tints the button.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emptyviews

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.TintableBackgroundView
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class WubEmptyWithReloadView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), TintableBackgroundView {

    companion object {
        private val DefaultReloadListener: (View) -> Unit = { }
    }

    /**
     * Children are looked up on each access, so a layout whose first child is not a WubEmptyView,
     * or whose second is not an AppCompatButton, fails with a ClassCastException.
     */
    private val emptyView get() = getChildAt(0) as WubEmptyView
    private val reloadButton get() = getChildAt(1) as AppCompatButton
    private val tintableReloadButton: TintableBackgroundView? get() = reloadButton

    var onReload: (View) -> Unit = DefaultReloadListener
        /**
         * Renamed so the generated setter does not clash with the explicit setOnReload below.
         */
        @JvmName("assignOnReload") set

    // The callers set the listener as a function.
    fun setOnReload(listener: (View) -> Unit) { onReload = listener }

    init {
        View.inflate(context, R.layout.wub_empty_view_contents_with_reload, this)

        context.obtainStyledAttributes(attrs, R.styleable.WubEmptyViewWithReload,
                defStyleAttr, 0).apply {
            try {
                // Text comes from index 0, or from index 3 when index 0 is absent.
                textId = getResourceId(0, getResourceId(3, NO_ID))
                buttonText = getResourceId(1, NO_ID)
                imageDrawble = getResourceId(2, NO_ID)
            } finally {
                recycle()
            }
        }
    }

    // Declared after init: the initializers reset the stored values once the attributes are applied
    var textId: Int = View.NO_ID
        set(value) {
            field = value
            // WubEmptyView ignores NO_ID, so setting NO_ID here leaves the previous text on
            // screen, while buttonText clears its label.
            emptyView.textId = value
        }

    var buttonText: Int = View.NO_ID
        set(value) {
            field = value
            if (value != NO_ID) reloadButton.setText(value)
            else reloadButton.text = null
        }

    var imageDrawble: Int = View.NO_ID
        set(value) {
            field = value
            emptyView.imageDrawble = value
        }

    override fun getSupportBackgroundTintList(): ColorStateList? = tintableReloadButton?.supportBackgroundTintList

    override fun getSupportBackgroundTintMode(): PorterDuff.Mode? = tintableReloadButton?.supportBackgroundTintMode

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The lambda reads onReload at click time, so a listener assigned later takes effect
        // without reattaching the view.
        reloadButton.setOnClickListener { onReload(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        reloadButton.setOnClickListener(null)
    }

    override fun setSupportBackgroundTintList(tint: ColorStateList?) {
        tintableReloadButton?.supportBackgroundTintList = tint
    }

    override fun setSupportBackgroundTintMode(tintMode: PorterDuff.Mode?) {
        tintableReloadButton?.supportBackgroundTintMode = tintMode
    }
}

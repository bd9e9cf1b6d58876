/*
 * A centred vertical layout that inflates an image child and a text child and fills them from
 * styled attributes or from the textId and imageDrawble properties. Children are found by
 * position, so the inflated layout must put the image first and the text second. Setting a
 * property to a resource id shows that resource at once, while setting NO_ID only stores the value
 * and leaves the child unchanged.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emptyviews

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class WubEmptyView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Reads the bottom, left, right and top margins from styleable indices 3 to 6, falling
         * back to the standard material margin for each side that is not set.
         */
        private fun TypedArray.setMargins(tv: TextView) {
            val lps = LinearLayout.LayoutParams(tv.layoutParams)

            fun marginAt(idx: Int, def: Int): Int = getDimensionPixelSize(idx, def)
            val def = R.dimen.material_std_margin.let { resId ->
                resources.getDimensionPixelSize(resId)
            }

            lps.bottomMargin = marginAt(3, def)
            lps.leftMargin = marginAt(4, def)
            lps.rightMargin = marginAt(5, def)
            lps.topMargin = marginAt(6, def)

            tv.layoutParams = lps
        }
    }

    var textId: Int = View.NO_ID
        /**
         * The JvmName keeps the generated setter from clashing with the explicit setTextId below,
         * and the image setter is renamed the same way.
         */
        @JvmName("assignTextId") set(value) {
            field = value
            if (value != NO_ID) textDisplay.setText(value)
        }

    var imageDrawble: Int = View.NO_ID
        @JvmName("assignImageDrawble") set(value) {
            field = value
            if (value != NO_ID) imageDisplay.setImageResource(value)
        }

    // The callers set these two as functions.
    fun setTextId(id: Int) { textId = id }

    fun setImageDrawble(id: Int) { imageDrawble = id }

    private val textDisplay get() = getChildAt(1) as TextView
    private val imageDisplay get() = getChildAt(0) as ImageView

    init {
        View.inflate(context, R.layout.wub_empty_view_contents, this)

        gravity = Gravity.CENTER
        orientation = VERTICAL

        context.obtainStyledAttributes(attrs, R.styleable.WubEmptyView,
                defStyleAttr, 0).apply {
            try {
                // Text comes from index 0, or from index 2 when index 0 is absent.
                textId = getResourceId(0, getResourceId(2, NO_ID))
                imageDrawble = getResourceId(1, NO_ID)

                setMargins(textDisplay)

                imageDrawble = getResourceId(1, NO_ID)
            } finally {
                recycle()
            }
        }

        // Because the setters ignore NO_ID, these lines only reset the stored values to NO_ID, and
        // the children keep what the attributes applied.
        textId = NO_ID
        imageDrawble = NO_ID
    }
}

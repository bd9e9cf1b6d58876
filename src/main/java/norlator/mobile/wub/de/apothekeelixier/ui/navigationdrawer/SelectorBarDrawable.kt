/*
 * Draws a drawer row's background in two layers, a surface fill and a bar of the primary colour,
 * and redraws only when the view's selected or activated state flips. Alpha and colour filter
 * changes reach both paints, so the bar and the surface fade together.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Background of a drawer row: the surface colour, with a bar of the primary colour at the start
 * while the row is selected (or activated).
 */
class SelectorBarDrawable(
    primaryColor: Int,
    surfaceColor: Int,
    private val barWidth: Int
) : Drawable() {

    private val barPaint = Paint().apply { color = primaryColor }

    private val surfacePaint = Paint().apply { color = surfaceColor }

    private var selected = false

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // The surface covers the whole bounds; the bar is then painted over it.
        canvas.drawRect(bounds, surfacePaint)
        if (selected) {
            // The bar is measured from the left edge of the bounds, whatever the layout direction,
            // and spans the full height.
            canvas.drawRect(
                bounds.left.toFloat(), bounds.top.toFloat(),
                (bounds.left + barWidth).toFloat(), bounds.bottom.toFloat(), barPaint
            )
        }
    }

    /**
     * Returning true makes the view pass its drawable state to onStateChange.
     */
    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        // Either state counts as selected, so a row that is only activated also shows the bar.
        val nowSelected = state.any { it == android.R.attr.state_selected || it == android.R.attr.state_activated }
        // Returning false tells the view that nothing needs redrawing.
        if (nowSelected == selected) return false
        selected = nowSelected
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        barPaint.alpha = alpha
        surfacePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        barPaint.colorFilter = colorFilter
        surfacePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent, because alpha set through setAlpha can make both layers see-through.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

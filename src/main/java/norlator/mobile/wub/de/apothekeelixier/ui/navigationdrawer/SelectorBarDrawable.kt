package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Background of a selected drawer row: the surface colour with a bar of the primary colour at the start. */
class SelectorBarDrawable(
    primaryColor: Int,
    surfaceColor: Int,
    private val barWidth: Int
) : Drawable() {

    private val barPaint = Paint().apply { color = primaryColor }

    private val surfacePaint = Paint().apply { color = surfaceColor }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        canvas.drawRect(bounds, surfacePaint)
        canvas.drawRect(
            bounds.left.toFloat(), bounds.top.toFloat(),
            (bounds.left + barWidth).toFloat(), bounds.bottom.toFloat(), barPaint
        )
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

    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/*
 * Draws a marker bubble from two drawables sharing the same bounds: the mask is drawn and tinted
 * with the colour, then the shadow is drawn on top.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Marker bubble background: the mask filled with [color] under the shadow, as the bubble of android-maps-utils.
 */
internal open class BaseMarker(
    private val shadow: Drawable,
    private val mask: Drawable,
    private val color: Int = Color.WHITE
) : Drawable() {

    override fun draw(canvas: Canvas) {
        mask.draw(canvas)
        // SRC_IN keeps the colour only where pixels are already drawn, so the fill takes the
        // mask's shape; the shadow comes after, so the tint does not cover it.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
        shadow.draw(canvas)
    }

    /**
     * Neither alpha nor a colour filter is supported, and any call to set one throws.
     */
    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Both drawables get the same bounds, so the shadow lines up with the tinted mask.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        mask.setBounds(left, top, right, bottom)
        shadow.setBounds(left, top, right, bottom)
    }

    override fun setBounds(bounds: Rect) {
        mask.bounds = bounds
        shadow.bounds = bounds
    }

    override fun getPadding(padding: Rect): Boolean = mask.getPadding(padding)
}

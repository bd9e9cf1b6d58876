// Stand-in for the pin-edittext-field library (com.poovam:pin-edittext-field), which no registry here serves.
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

/** A [PinField] that draws a square around each place. */
class SquarePinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : PinField(context, attrs, defStyleAttr) {

    override fun drawField(canvas: Canvas, field: RectF, paint: Paint) {
        val inset = paint.strokeWidth / 2
        canvas.drawRect(field.left + inset, field.top + inset, field.right - inset, field.bottom - inset, paint)
    }
}

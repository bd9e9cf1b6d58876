// Stand-in for the pin-edittext-field library (com.poovam:pin-edittext-field), which no registry here serves.
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

/** A [PinField] that draws a line under each place. */
class LinePinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : PinField(context, attrs, defStyleAttr) {

    override fun drawField(canvas: Canvas, field: RectF, paint: Paint) {
        val y = field.bottom - paint.strokeWidth / 2
        canvas.drawLine(field.left, y, field.right, y, paint)
    }
}

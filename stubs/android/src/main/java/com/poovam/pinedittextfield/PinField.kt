// Stand-in for the pin-edittext-field library (com.poovam:pin-edittext-field), which no registry here serves.
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * A digit field of a fixed number of places (attribute `noOfFields`, 4 by default), each drawn by the subclass;
 * [onTextCompleteListener] is called once all places are filled.
 */
abstract class PinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /** Called when the last place is filled. */
    interface OnTextCompleteListener {
        /** Returns true to hide the keyboard. */
        fun onTextComplete(enteredText: String): Boolean
    }

    var onTextCompleteListener: OnTextCompleteListener? = null

    protected val numberOfFields: Int

    protected val fieldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = currentTextColor
    }

    private val digitPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private val gap = 8 * resources.displayMetrics.density
    private val defaultFieldSize = (48 * resources.displayMetrics.density).toInt()

    init {
        val values = context.obtainStyledAttributes(attrs, R.styleable.PinField, defStyleAttr, 0)
        numberOfFields = values.getInt(R.styleable.PinField_noOfFields, 4)
        values.recycle()
        if (attrs?.getAttributeValue(ANDROID_NS, "inputType") == null) {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        filters = arrayOf(InputFilter.LengthFilter(numberOfFields))
        isCursorVisible = false
        isLongClickable = false
        background = null
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val entered = s?.toString() ?: return
                if (entered.length == numberOfFields && onTextCompleteListener?.onTextComplete(entered) == true) {
                    val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    keyboard.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        })
    }

    /** Colour of the field outlines. */
    fun setFieldColor(color: Int) {
        fieldPaint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wantedWidth = numberOfFields * defaultFieldSize + ((numberOfFields - 1) * gap).toInt() + paddingLeft + paddingRight
        val wantedHeight = defaultFieldSize + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(wantedWidth, widthMeasureSpec),
            resolveSize(wantedHeight, heightMeasureSpec)
        )
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The caret always stays behind the last digit.
        val length = text?.length ?: 0
        if (selStart != length || selEnd != length) {
            setSelection(length)
            return
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    override fun onDraw(canvas: Canvas) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val size = minOf((contentWidth - (numberOfFields - 1) * gap) / numberOfFields, contentHeight.toFloat())
        val rowWidth = numberOfFields * size + (numberOfFields - 1) * gap
        val left = paddingLeft + (contentWidth - rowWidth) / 2
        val top = paddingTop + (contentHeight - size) / 2
        val shown = text?.let { transformationMethod?.getTransformation(it, this) ?: it } ?: ""
        val textPaint = digitPaint.apply {
            set(paint)
            color = currentTextColor
            textAlign = Paint.Align.CENTER
        }
        for (index in 0 until numberOfFields) {
            val fieldLeft = left + index * (size + gap)
            val field = RectF(fieldLeft, top, fieldLeft + size, top + size)
            drawField(canvas, field, fieldPaint)
            if (index < shown.length) {
                val baseline = field.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
                canvas.drawText(shown, index, index + 1, field.centerX(), baseline, textPaint)
            }
        }
    }

    /** Draws the outline of one place. */
    protected abstract fun drawField(canvas: Canvas, field: RectF, paint: Paint)

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}

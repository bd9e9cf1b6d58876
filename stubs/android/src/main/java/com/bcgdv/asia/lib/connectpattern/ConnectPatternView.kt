// Stand-in for the connect-pattern widget (com.bcgdv.asia.lib:connectpattern), which no registry here serves.
package com.bcgdv.asia.lib.connectpattern

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A 3 x 3 grid of dots (indexes 0 to 8, row by row); a finger drawn across it connects the dots it passes, each once.
 * Lifting the finger hands the connected indexes to the listener, or reports the pattern abandoned when none was hit.
 */
class ConnectPatternView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnConnectPatternListener {
        fun onPatternEntered(result: ArrayList<Int>)
        fun onPatternAbandoned()
    }

    private val density = resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 4 * density
    }
    private val connected = ArrayList<Int>()
    private var listener: OnConnectPatternListener? = null

    fun setOnConnectPatternListener(listener: OnConnectPatternListener) {
        this.listener = listener
    }

    private fun centerX(index: Int) = width * (index % 3 * 2 + 1) / 6f

    private fun centerY(index: Int) = height * (index / 3 * 2 + 1) / 6f

    private fun dotAt(x: Float, y: Float): Int? = (0..8).firstOrNull {
        val dx = x - centerX(it)
        val dy = y - centerY(it)
        dx * dx + dy * dy <= (minOf(width, height) / 8f).let { r -> r * r }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) connected.clear()
        dotAt(event.x, event.y)?.takeIf { it !in connected }?.let { connected.add(it) }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val result = ArrayList(connected)
            connected.clear()
            if (result.isEmpty()) listener?.onPatternAbandoned() else listener?.onPatternEntered(result)
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0..8) {
            dotPaint.color = if (i in connected) Color.DKGRAY else Color.GRAY
            canvas.drawCircle(centerX(i), centerY(i), 8 * density, dotPaint)
        }
        connected.zipWithNext { a, b -> canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), linePaint) }
    }
}

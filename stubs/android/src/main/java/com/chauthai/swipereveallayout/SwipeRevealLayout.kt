// Stand-in for the swipe-reveal-layout library (com.chauthai.swipereveallayout:swipe-reveal-layout), which no registry here serves.
package com.chauthai.swipereveallayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A row of two children: the second (the row itself) slides towards the start edge, by a horizontal swipe or by
 * [open], and reveals the first (its actions, kept at the end edge); [close] slides it back.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Told when the row settles open (true) or closed (false); used by [ViewBinderHelper]. */
    internal var onOpenChanged: ((Boolean) -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lockDrag = false
    /** 0 closed, 1 fully open. */
    private var openFraction = 0f
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downY = 0f
    private var fractionAtDown = 0f
    private var dragging = false

    private val actions: View? get() = if (childCount >= 2) getChildAt(0) else null
    private val row: View? get() = if (childCount >= 2) getChildAt(1) else null

    /** Slides the row open. */
    fun open(animation: Boolean) = settle(1f, animation)

    /** Slides the row closed. */
    fun close(animation: Boolean) = settle(0f, animation)

    /** While locked, swipes do nothing (open() and close() still work). */
    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        actions?.let {
            val end = right - left - paddingRight
            it.layout(end - it.measuredWidth, it.top, end, it.bottom)
        }
        applyFraction(openFraction)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (lockDrag || row == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(event)
            MotionEvent.ACTION_MOVE -> return checkDragStart(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (lockDrag || row == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startTouch(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging || checkDragStart(event)) {
                    val width = actions?.width?.takeIf { it > 0 } ?: return true
                    applyFraction((fractionAtDown - (event.x - downX) / width).coerceIn(0f, 1f))
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    settle(if (openFraction > 0.5f) 1f else 0f, true)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun startTouch(event: MotionEvent) {
        animator?.cancel()
        downX = event.x
        downY = event.y
        fractionAtDown = openFraction
        dragging = false
    }

    private fun checkDragStart(event: MotionEvent): Boolean {
        val dx = event.x - downX
        if (abs(dx) > touchSlop && abs(dx) > abs(event.y - downY)) {
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragging
    }

    private fun settle(target: Float, animation: Boolean) {
        animator?.cancel()
        if (!animation || openFraction == target) {
            applyFraction(target)
            onOpenChanged?.invoke(target == 1f)
            return
        }
        animator = ValueAnimator.ofFloat(openFraction, target).apply {
            duration = SETTLE_DURATION_MS
            addUpdateListener { applyFraction(it.animatedValue as Float) }
            start()
        }
        onOpenChanged?.invoke(target == 1f)
    }

    private fun applyFraction(fraction: Float) {
        openFraction = fraction
        val actions = actions ?: return
        val width = actions.width.toFloat()
        row?.translationX = -fraction * width
        // The actions slide in with the row, so a closed row hides them even without a background of its own.
        actions.translationX = (1 - fraction) * width
    }

    private companion object {
        const val SETTLE_DURATION_MS = 200L
    }
}

// Stand-in for the PageIndicatorView library (com.romandanylyk:pageindicatorview), which no registry here serves.
package com.rd

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots, one per page of the ViewPager beside it in the same parent, the current page's dot in the
 * selected colour.
 */
class PageIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val radius = 4 * density
    private val spacing = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var selectedColor = Color.WHITE
    private val unselectedColor = Color.LTGRAY

    private var pager: ViewPager? = null
    private var adapter: PagerAdapter? = null
    private var count = 0
    private var selection = 0

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selection = position
            invalidate()
        }
    }

    private val adapterListener = ViewPager.OnAdapterChangeListener { _, _, newAdapter -> observe(newAdapter) }

    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() = updateCount()
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val siblings = parent as? ViewGroup ?: return
        val found = (0 until siblings.childCount).map { siblings.getChildAt(it) }.firstOrNull { it is ViewPager } as ViewPager?
        found ?: return
        pager = found
        found.addOnPageChangeListener(pageListener)
        found.addOnAdapterChangeListener(adapterListener)
        observe(found.adapter)
    }

    override fun onDetachedFromWindow() {
        pager?.removeOnPageChangeListener(pageListener)
        pager?.removeOnAdapterChangeListener(adapterListener)
        observe(null)
        pager = null
        super.onDetachedFromWindow()
    }

    private fun observe(newAdapter: PagerAdapter?) {
        adapter?.unregisterDataSetObserver(dataObserver)
        adapter = newAdapter
        newAdapter?.registerDataSetObserver(dataObserver)
        updateCount()
    }

    private fun updateCount() {
        count = adapter?.count ?: 0
        selection = pager?.currentItem ?: 0
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wantedWidth = (count * 2 * radius + maxOf(count - 1, 0) * spacing).toInt() + paddingLeft + paddingRight
        val wantedHeight = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val rowWidth = count * 2 * radius + maxOf(count - 1, 0) * spacing
        val startX = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2 + radius
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (index in 0 until count) {
            paint.color = if (index == selection) selectedColor else unselectedColor
            canvas.drawCircle(startX + index * (2 * radius + spacing), centerY, radius, paint)
        }
    }
}

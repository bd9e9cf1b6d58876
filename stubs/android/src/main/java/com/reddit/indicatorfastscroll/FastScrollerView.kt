// Stand-in for the indicator-fast-scroll library (com.reddit:indicator-fast-scroll), which no registry here serves.
package com.reddit.indicatorfastscroll

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical column of the distinct indicators of a RecyclerView's items, in item order; touching or dragging
 * over one selects it, tells [itemIndicatorSelectedCallbacks] and, with [useDefaultScroller], scrolls the list to
 * the first item of that indicator.
 */
class FastScrollerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Told of every newly selected indicator. */
    interface ItemIndicatorSelectedCallback {
        /**
         * [indicatorCenterY] is the centre of the indicator in this view's coordinates, [itemPosition] the
         * adapter position of its first item.
         */
        fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int)
    }

    val itemIndicatorSelectedCallbacks: MutableList<ItemIndicatorSelectedCallback> = ArrayList()

    /** Whether a selection scrolls the RecyclerView by itself. */
    var useDefaultScroller = true

    /** Told when the finger leaves the column (for the thumb). */
    internal var onSelectionCleared: (() -> Unit)? = null

    private var recyclerView: RecyclerView? = null
    private var observedAdapter: RecyclerView.Adapter<*>? = null
    private var getItemIndicator: ((Int) -> FastScrollItemIndicator?)? = null
    private val entries = ArrayList<Pair<FastScrollItemIndicator, Int>>()
    private var selectedIndex = -1
    private var textColor: ColorStateList? = null
    private var iconColor: ColorStateList? = null

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = rebuild()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = rebuild()
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /** Builds the indicators from [recyclerView]'s items, asking [getItemIndicator] for each position. */
    fun setupWithRecyclerView(recyclerView: RecyclerView, getItemIndicator: (Int) -> FastScrollItemIndicator?) {
        this.recyclerView = recyclerView
        this.getItemIndicator = getItemIndicator
        // The list may get or swap its adapter later; each layout pass checks for that.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> observeAdapter() }
        observeAdapter()
    }

    fun setTextColor(color: ColorStateList) {
        textColor = color
        for (index in 0 until childCount) (getChildAt(index) as TextView).setTextColor(color)
    }

    /** Kept for icon indicators; this column shows text indicators only. */
    fun setIconColor(color: ColorStateList) {
        iconColor = color
    }

    private fun observeAdapter() {
        val adapter = recyclerView?.adapter
        if (adapter === observedAdapter) return
        observedAdapter?.unregisterAdapterDataObserver(dataObserver)
        observedAdapter = adapter
        adapter?.registerAdapterDataObserver(dataObserver)
        rebuild()
    }

    private fun rebuild() {
        entries.clear()
        val indicatorOf = getItemIndicator
        val itemCount = observedAdapter?.itemCount ?: 0
        if (indicatorOf != null) {
            val seen = HashSet<FastScrollItemIndicator>()
            for (position in 0 until itemCount) {
                val indicator = indicatorOf(position) ?: continue
                if (seen.add(indicator)) entries += indicator to position
            }
        }
        removeAllViews()
        selectedIndex = -1
        for ((indicator, _) in entries) {
            addView(TextView(context).apply {
                text = (indicator as FastScrollItemIndicator.Text).text
                gravity = Gravity.CENTER
                val padding = (8 * resources.displayMetrics.density).toInt()
                setPadding(padding, 0, padding, 0)
                textColor?.let { setTextColor(it) }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (childCount == 0) return false
                val index = (0 until childCount).firstOrNull { event.y < getChildAt(it).bottom } ?: (childCount - 1)
                if (index != selectedIndex) select(index)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (selectedIndex in 0 until childCount) getChildAt(selectedIndex).isSelected = false
                selectedIndex = -1
                onSelectionCleared?.invoke()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun select(index: Int) {
        if (selectedIndex in 0 until childCount) getChildAt(selectedIndex).isSelected = false
        selectedIndex = index
        val child = getChildAt(index)
        child.isSelected = true
        val (indicator, position) = entries[index]
        val centerY = (child.top + child.bottom) / 2
        itemIndicatorSelectedCallbacks.toList().forEach { it.onItemIndicatorSelected(indicator, centerY, position) }
        if (useDefaultScroller) {
            val list = recyclerView ?: return
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
                ?: list.scrollToPosition(position)
        }
    }
}

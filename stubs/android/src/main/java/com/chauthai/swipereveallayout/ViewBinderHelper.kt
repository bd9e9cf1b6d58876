// Stand-in for the swipe-reveal-layout library (com.chauthai.swipereveallayout:swipe-reveal-layout), which no registry here serves.
package com.chauthai.swipereveallayout

/**
 * Keeps the open state and the swipe lock of list rows by an id of the item, so a recycled [SwipeRevealLayout]
 * shows the state of the item it is bound to; optionally lets only one row be open at a time.
 */
class ViewBinderHelper {

    private val openIds = HashSet<String>()
    private val lockedIds = HashSet<String>()
    private val layouts = HashMap<String, SwipeRevealLayout>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    /** Binds [layout] to the item [id] and gives it that item's open state and swipe lock. */
    fun bind(layout: SwipeRevealLayout, id: String) {
        layouts.values.remove(layout)
        layouts[id] = layout
        layout.onOpenChanged = null
        if (id in openIds) layout.open(false) else layout.close(false)
        layout.setLockDrag(id in lockedIds)
        layout.onOpenChanged = { open -> onOpenChanged(id, open) }
    }

    /** Locks swiping of the rows of these items. */
    fun lockSwipe(vararg ids: String) {
        lockedIds += ids
        ids.forEach { layouts[it]?.setLockDrag(true) }
    }

    /** Unlocks swiping of the rows of these items. */
    fun unlockSwipe(vararg ids: String) {
        lockedIds -= ids.toSet()
        ids.forEach { layouts[it]?.setLockDrag(false) }
    }

    private fun onOpenChanged(id: String, open: Boolean) {
        if (!open) {
            openIds -= id
            return
        }
        if (openOnlyOne) {
            openIds.clear()
            layouts.filterKeys { it != id }.values.forEach { it.close(true) }
        }
        openIds += id
    }
}

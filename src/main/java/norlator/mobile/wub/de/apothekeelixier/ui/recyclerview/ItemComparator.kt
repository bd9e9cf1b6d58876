package norlator.mobile.wub.de.apothekeelixier.ui.recyclerview

/**
 * Tells which old and new items are the same item, by an id; equal items need no new binding.
 */
class ItemComparator<T>(private val itemId: (T) -> Long) {

    fun areItemsTheSame(oldItem: T, newItem: T): Boolean = itemId(oldItem) == itemId(newItem)

    fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}

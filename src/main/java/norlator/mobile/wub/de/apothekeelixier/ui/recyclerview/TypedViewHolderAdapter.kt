package norlator.mobile.wub.de.apothekeelixier.ui.recyclerview

import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of items of several classes; each class gets its rows from the binding registered for it
 * (the first that handles the item). With an [ItemComparator] or a DiffUtil callback, new items
 * are dispatched as the changes to the old ones, otherwise the whole list is redrawn.
 */
class TypedViewHolderAdapter<T> private constructor(
    private val bindings: List<AbstractItemBinding<out T>>,
    private val comparator: ItemComparator<T>?,
    private val diffCallback: DiffUtil.ItemCallback<T>?,
    private val itemClickCallback: ((T) -> Unit)? = null,
    private val itemFilter: ((CharSequence, List<T>) -> List<T>)? = null
) : RecyclerView.Adapter<ItemViewHolder<*>>() {

    /** Called with the new items after the adapter has them and before the changes are dispatched. */
    interface PreDispatchUpdates<T> {
        fun run(data: List<T>)
    }

    private var current: MutableList<T> = mutableListOf()

    var items: MutableList<T>
        get() = current
        @JvmName("assignItems")
        set(value) = update(value, null)

    val data: List<T>
        get() = items

    val currentItems: List<T>?
        get() = items

    fun setItems(newItems: List<T>?) = update(newItems ?: emptyList(), null)

    /** Drops the old items without comparing and shows the new ones. */
    fun submitListAndClear(newItems: List<T>?) {
        current = mutableListOf()
        notifyDataSetChanged()
        setItems(newItems)
    }

    fun update(newItems: List<T>, preDispatch: PreDispatchUpdates<T>?) {
        unfiltered = null
        val result = diffOf(current, newItems)
        // The adapter keeps a copy, so callers may change their own list afterwards.
        current = newItems.toMutableList()
        preDispatch?.run(current)
        if (result != null) result.dispatchUpdatesTo(this) else notifyDataSetChanged()
    }

    private fun diffOf(oldItems: List<T>, newItems: List<T>): DiffUtil.DiffResult? {
        if (comparator == null && diffCallback == null) return null
        return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val old = oldItems[oldPosition]
                val new = newItems[newPosition]
                return comparator?.areItemsTheSame(old, new) ?: diffCallback!!.areItemsTheSame(old!!, new!!)
            }

            override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val old = oldItems[oldPosition]
                val new = newItems[newPosition]
                return comparator?.areContentsTheSame(old, new) ?: diffCallback!!.areContentsTheSame(old!!, new!!)
            }
        })
    }

    /** The items given last, while [filter] shows a part of them. */
    private var unfiltered: List<T>? = null

    /** Shows the part of the items given last that the builder's item filter keeps for a text (all without one). */
    val filter: Filter by lazy {
        object : Filter() {
            override fun performFiltering(text: CharSequence?): FilterResults = FilterResults().apply {
                val all = unfiltered ?: current.toList()
                values = all to (itemFilter?.invoke(text ?: "", all) ?: all)
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(text: CharSequence?, results: FilterResults) {
                val (all, kept) = results.values as Pair<List<T>, List<T>>
                update(kept, null)
                unfiltered = all
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val index = bindings.indexOfFirst { it.handles(item) }
        check(index >= 0) { "No binding for ${item?.let { it::class.java.name }}" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> =
        bindings[viewType].createViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ItemViewHolder<*>, position: Int) {
        val item = items[position]
        // Set before binding, so a row that handles its own clicks keeps its listener.
        itemClickCallback?.let { callback -> holder.itemView.setOnClickListener { callback(item) } }
        (holder as ItemViewHolder<Any?>).bind(item)
    }

    /** Collects the bindings and the comparison; addBinding registers one. */
    class Builder<T> {
        private val bindings = mutableListOf<AbstractItemBinding<out T>>()
        private var comparator: ItemComparator<T>? = null
        private var diffCallback: DiffUtil.ItemCallback<T>? = null
        private var itemClickCallback: ((T) -> Unit)? = null
        private var itemFilter: ((CharSequence, List<T>) -> List<T>)? = null

        fun addBinding(binding: AbstractItemBinding<out T>): Builder<T> = apply { bindings.add(binding) }

        fun setItemComparator(itemComparator: ItemComparator<T>): Builder<T> = apply { comparator = itemComparator }

        fun setDiffCallback(callback: DiffUtil.ItemCallback<T>): Builder<T> = apply { diffCallback = callback }

        /** Items with the same id are the same item. */
        fun setItemIdExtractor(itemId: (T) -> Long): Builder<T> = setItemComparator(ItemComparator(itemId))

        /** Called with the item of a row that is tapped. */
        fun setItemClickCallback(callback: (T) -> Unit): Builder<T> = apply { itemClickCallback = callback }

        /** Picks the items [TypedViewHolderAdapter.filter] shows for a text. */
        fun setItemFilter(filter: (CharSequence, List<T>) -> List<T>): Builder<T> = apply { itemFilter = filter }

        fun build(): TypedViewHolderAdapter<T> =
            TypedViewHolderAdapter(bindings.toList(), comparator, diffCallback, itemClickCallback, itemFilter)
    }

    /** A binding whose rows are of the holder class [VH]. */
    abstract class ViewHolderFactory<T, VH : ItemViewHolder<*>>(clazz: Class<T>) : AbstractItemBinding<T>(clazz) {
        abstract override fun createViewHolder(parent: ViewGroup): VH
    }
}

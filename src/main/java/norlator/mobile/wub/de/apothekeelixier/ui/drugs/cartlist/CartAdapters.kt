/*
 * Builds the cart list's RecyclerView adapter and formats the date shown for a cart. The adapter
 * has three bindings, one per list item class it is given: a header row that shows a string
 * resource, a static "create new" row, and cart rows made by a view holder factory that holds the
 * date format, themer, swipe helper and the click and delete callbacks. A comparator built from
 * CartItemComparators is set on the same builder. formatCartDate chooses which of a cart's dates
 * to show from whether the cart is open, and returns an empty string for any other item kind.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import android.view.ViewGroup
import android.widget.TextView
import com.chauthai.swipereveallayout.ViewBinderHelper
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemComparator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.text.DateFormat
import java.util.Date

object CartAdapters {

    fun createCartListAdapter(
        dateReservationFormat: DateFormat,
        onCartClick: (Long) -> Unit,
        onCartDelete: (Long) -> Unit,
        viewBinderHelper: ViewBinderHelper,
        themer: ThemeColorApplier
    ): TypedViewHolderAdapter<CartListItem> {
        // The factory is built first so it can be registered as the third binding. It gets both
        // callbacks, which take a Long.
        val factory = CartViewHolderFactory(
            R.layout.li_carts_single_cart,
            CartListItem.CartItem::class.java,
            dateReservationFormat,
            themer,
            viewBinderHelper,
            onCartClick,
            onCartDelete
        )

        // Each addBinding gets the item class it handles, and the builder combines them into one
        // adapter for the mixed CartListItem list.
        return TypedViewHolderAdapter.Builder<CartListItem>()
            .addBinding(object : AbstractItemBinding<CartListItem.HeaderItem>(CartListItem.HeaderItem::class.java) {
                override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CartListItem.HeaderItem> {
                    return object : ItemViewHolder<CartListItem.HeaderItem>(R.layout.li_carts_header, parent) {
                        /**
                         * Casts itemView to a TextView, so this binding depends on that being the
                         * type of the li_carts_header root view.
                         */
                        override fun bind(dataItem: CartListItem.HeaderItem) {
                            (itemView as TextView).setText(dataItem.headerRes)
                        }
                    }
                }
            })
            .addBinding(object : AbstractItemBinding<CartListItem.EmptyItem>(CartListItem.EmptyItem::class.java) {
                override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CartListItem.EmptyItem> {
                    return object : ItemViewHolder<CartListItem.EmptyItem>(R.layout.li_carts_create_new, parent) {
                        /**
                         * Nothing is bound because the row is static: its whole content comes from
                         * li_carts_create_new.
                         */
                        override fun bind(dataItem: CartListItem.EmptyItem) {
                        }
                    }
                }
            })
            .addBinding(factory)
            .setItemComparator(ItemComparator<CartListItem>(CartItemComparators))
            .build()
    }

    /**
     * Public entry point that only delegates, so callers such as the subtitle function do not
     * depend on the private date selection.
     */
    fun formatCartDate(item: CartListItem, format: DateFormat): String {
        return formatCartDateOrDue(item, format)
    }

    private fun formatCartDateOrDue(item: CartListItem, format: DateFormat): String {
        val date: Date? = when (item) {
            is CartListItem.CartItem -> {
                val cart = item.cart
                // Open carts prefer dateModified and closed carts prefer orderDue, each falling
                // back to date. A null isOpen counts as closed. For example, an open cart with no
                // dateModified shows date, and a closed cart with orderDue set shows orderDue.
                if (cart.isOpen == true) cart.dateModified ?: cart.date else cart.orderDue ?: cart.date
            }
            else -> null
        }
        // A null date, or an item that is not a cart, gives an empty string rather than null.
        return date?.let(format::format) ?: ""
    }
}

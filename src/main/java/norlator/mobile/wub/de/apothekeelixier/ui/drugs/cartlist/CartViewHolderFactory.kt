/*
 * Binds the cart list rows and gives every list row a stable id. The factory passes itself to each
 * holder through CartSubtitleContext, so the subtitle function can reach its date format. Taps and
 * deletes only hand the cart id to the callbacks the factory was built with.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.text.DateFormat

/**
 * The rows of the carts: title and date (see [CartSubtitleFunction]); a tap opens the cart, a swipe
 * reveals its delete button.
 */
class CartViewHolderFactory(
    @LayoutRes private val layoutRes: Int,
    type: Class<CartListItem.CartItem>,
    val dateReservationFormat: DateFormat,
    private val themer: ThemeColorApplier,
    private val viewBinderHelper: ViewBinderHelper,
    private val onCartClick: (Long) -> Unit,
    private val onCartDelete: (Long) -> Unit
) : AbstractItemBinding<CartListItem.CartItem>(type) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CartListItem.CartItem> =
        object : ItemViewHolder<CartListItem.CartItem>(layoutRes, parent) {
            // Built once per holder and reused for every bind.
            private val subtitle = CartSubtitleFunction(this, CartSubtitleContext(this@CartViewHolderFactory))

            override fun bind(dataItem: CartListItem.CartItem) {
                // A cart without an id returns here, before any view is touched.
                val cartId = dataItem.cart.id ?: return
                // The id string keys the helper's open or closed swipe state, so a recycled view
                // shows the state of the cart it now holds. The cast needs the layout's root to be
                // a SwipeRevealLayout, or it throws ClassCastException.
                viewBinderHelper.bind(itemView as SwipeRevealLayout, cartId.toString())
                itemView.findViewById<TextView>(R.id.uiCartTitle).setText(dataItem.titleRes)
                itemView.findViewById<TextView>(R.id.uiCartSubtitle).text = subtitle(dataItem)
                itemView.findViewById<ViewGroup>(R.id.content).apply {
                    isSelected = dataItem.isSelected
                    themer.applySelectorBackground(this)
                    setOnClickListener { onCartClick(cartId) }
                }
                itemView.findViewById<ViewGroup>(R.id.delete_layout).setOnClickListener { onCartDelete(cartId) }
            }
        }
}

/** What a cart row's subtitle is formatted with. */
class CartSubtitleContext(val factory: CartViewHolderFactory)

/** The stable id of a cart list row: the cart's id; headers and the "new cart" row have their own. */
object CartItemComparators : (CartListItem) -> Long {

    /**
     * Example: the empty row gets Long.MIN_VALUE + 1 and a header gets Long.MIN_VALUE plus its
     * resource id. A cart with a null id shares Long.MIN_VALUE.
     */
    override fun invoke(item: CartListItem): Long = when (item) {
        is CartListItem.HeaderItem -> Long.MIN_VALUE + item.headerRes
        is CartListItem.CartItem -> item.cart.id ?: Long.MIN_VALUE
        CartListItem.EmptyItem -> Long.MIN_VALUE + 1
    }
}

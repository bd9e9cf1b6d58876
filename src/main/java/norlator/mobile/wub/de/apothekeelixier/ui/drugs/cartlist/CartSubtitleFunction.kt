/*
 * Turns a cart item into its subtitle text. The date comes from CartAdapters.formatCartDate using
 * the format held by the subtitle context's factory. Open carts wrap that date in a format string
 * resource taken from the holder's context, and other carts show the bare date.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartSubtitleFunction(
    private val holder: ItemViewHolder<*>,
    private val subtitleContext: CartSubtitleContext
) : (CartListItem.CartItem) -> CharSequence {
    override fun invoke(dataItem: CartListItem.CartItem): CharSequence {
        val cart = dataItem.cart
        val factory = subtitleContext.factory
        // A null isOpen takes the else branch and shows the plain date.
        return if (cart.isOpen == true) {
            holder.itemView.context.getString(
                R.string.cart_list_subtitle_open_cart_format,
                CartAdapters.formatCartDate(dataItem, factory.dateReservationFormat)
            )
        } else {
            CartAdapters.formatCartDate(dataItem, factory.dateReservationFormat)
        }
    }
}

/*
 * Models the rows of the cart list: section headers, cart rows whose title depends on whether the
 * cart is open, and a placeholder row for an empty section.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import androidx.annotation.StringRes
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import mobile.wub.de.SertuernerApothekeEverswinkel.R

sealed class CartListItem {

    data class HeaderItem(@StringRes val headerRes: Int) : CartListItem()

    data class CartItem(
            val cart: Cart,
            val isSelected: Boolean = false
    ) : CartListItem() {
        /**
         * Only isOpen equal to true picks the open-cart title; any other value picks the plain
         * title.
         */
        @get:StringRes
        val titleRes: Int
            get() =
                if (cart.isOpen == true)
                    R.string.cart_list_title_open_cart
                else
                    R.string.cart_list_title
    }

    object EmptyItem : CartListItem()
}

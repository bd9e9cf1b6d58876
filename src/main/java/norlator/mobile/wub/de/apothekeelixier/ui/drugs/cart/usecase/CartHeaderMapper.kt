/*
 * Puts one medicament-list header in front of a non-empty list of orders, so three orders become
 * four items with the header first. An empty list stays empty, so a header never appears on its
 * own.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.usecase

import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartItem
import io.reactivex.functions.Function
import mobile.wub.de.SertuernerApothekeEverswinkel.R

private object CartHeaderMapper : Function<List<CartItem.Order>, List<CartItem>> {
    override fun apply(cartContentItems: List<CartItem.Order>): List<CartItem> {
        return if (cartContentItems.isNotEmpty()) listOf(CartItem.Header(R.string.preorder_medicament_list_header)) + cartContentItems else emptyList()
    }
}

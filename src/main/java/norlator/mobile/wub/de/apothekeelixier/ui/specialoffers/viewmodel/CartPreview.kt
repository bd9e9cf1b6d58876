package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel

import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

/** The cart as the offers screen shows it: the offer orders with their total, and the other orders. */
class CartPreview(cart: Cart) {

    private val orders: List<Order> = cart.orderList.orEmpty()

    val offerItems: List<Order> = orders.filter { it.offer != null }

    val otherItems: List<Order> = orders.filter { it.offer == null }

    /** The price of the offer orders in euros; offers without a price count 0. */
    val offerTotal: Double = offerItems.sumOf { (it.offer?.pricing?.price ?: 0.0) * it.amount }
}

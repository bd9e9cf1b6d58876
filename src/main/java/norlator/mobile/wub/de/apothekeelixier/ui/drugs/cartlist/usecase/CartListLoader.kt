/*
 * Turns all stored carts into cart-list rows: a current section of open carts and a past section
 * of closed carts, each under its own header and sorted newest first. unscheduledStream maps the
 * loaded carts through buildCurrentSection and then buildPastSection and joins the results, with
 * the current section first. If there are no carts at all, the result is empty. If there are carts
 * but none is open, phones still show the current header with an EmptyItem, while other device
 * types leave that section out.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.usecase

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListItem
import io.reactivex.Single
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartListLoader(
    private val loadAllCartsUseCase: LoadAllCartsUseCase,
    private val deviceType: DeviceType
) : IoMainSingle0<List<CartListItem>> {

    private fun closedCarts(carts: Collection<Cart>): List<Cart> = carts.filter { it.isOpen == false }

    private fun openCarts(carts: Collection<Cart>): List<Cart> = carts.filter { it.isOpen == true }

    private fun hasClosedCarts(carts: Collection<Cart>) = carts.any { it.isOpen == false }

    private fun hasOpenCarts(carts: Collection<Cart>) = carts.any { it.isOpen == true }

    // Sent date first, then last modification, then creation date
    private fun Cart.sortDate() = dateSent ?: dateModified ?: date

    /**
     * sortedBy followed by reversed gives descending sortDate, so the most recent cart comes
     * first. Carts with equal dates end up in the reverse of their input order.
     */
    private fun buildCurrentSection(carts: Collection<Cart>): List<CartListItem> =
            when {
                hasOpenCarts(carts) -> {
                    listOf(
                            CartListItem.HeaderItem(R.string.cart_list_current_header)
                    ) + openCarts(carts)
                            .sortedBy { it.sortDate() }
                            .reversed()
                            .map(CartListItem::CartItem)
                }
                // Reached only when no cart is open. A phone keeps the header and adds an
                // EmptyItem placeholder; any other device type falls to the else branch and gets
                // no rows.
                deviceType.isPhone() ->
                    listOf(
                            CartListItem.HeaderItem(R.string.cart_list_current_header),
                            CartListItem.EmptyItem
                    )
                else -> emptyList()
            }

    private fun buildPastSection(carts: Collection<Cart>): List<CartListItem> =
            when {
                hasClosedCarts(carts) -> {
                    listOf(
                            CartListItem.HeaderItem(R.string.cart_list_past_orders_header)
                    ) + closedCarts(carts)
                            .sortedBy { it.sortDate() }
                            .reversed()
                            .map(CartListItem::CartItem)
                }
                else -> emptyList()
            }

    override fun unscheduledStream(): Single<List<CartListItem>> {
        return loadAllCartsUseCase.unscheduledStream().map { allCarts ->
            when {
                // With no carts at all, even phones get an empty list, so the current-section
                // placeholder appears only when some closed carts exist.
                allCarts.isEmpty() -> emptyList()
                else ->
                    buildCurrentSection(allCarts) +
                            buildPastSection(allCarts)
            }
        }
    }
}

/*
 * Maps the preorder manager's stream of all carts to the flat row list of a cart screen, which is
 * rebuilt on each emission. Each list is an open section followed by a closed section. Each
 * section is a header followed by its carts, newest first. With no carts at all the list is empty.
 * If carts exist but none is open, phones still show the open header with an empty placeholder,
 * and other devices leave the open section out.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListItem

import io.reactivex.Observable

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartListBuilder(
    private val preorderManager: PreorderManager,
    private val deviceType: DeviceType
) : IoMainObservable0<List<CartListItem>> {

    override fun unscheduledStream(): Observable<List<CartListItem>> {
        return preorderManager.allCartsStream.map { allCarts ->
            when {
                // This check runs before the sections are built, so a phone with no carts gets an
                // empty list and no placeholder.
                allCarts.isEmpty() -> emptyList()
                else -> buildOpenSection(allCarts) + buildClosedSection(allCarts)
            }
        }
    }

    // Carts are listed newest first by sent date, else modified date, else creation date.
    private fun buildOpenSection(allCarts: List<Cart>): List<CartListItem> {
        return when {
            anyOpen(allCarts) -> listOf(
                CartListItem.HeaderItem(R.string.cart_list_current_header)
            ) + filterOpenCarts(allCarts)
                .sortedBy { cart -> cart.dateSent ?: cart.dateModified ?: cart.date }
                .reversed()
                .map(CartListItem::CartItem)
            // Example: only closed carts on a phone gives current header, EmptyItem, past header,
            // then the closed carts; on a tablet the first two rows are missing.
            deviceType.isPhone() -> listOf(
                CartListItem.HeaderItem(R.string.cart_list_current_header),
                CartListItem.EmptyItem
            )
            else -> emptyList()
        }
    }

    private fun buildClosedSection(allCarts: List<Cart>): List<CartListItem> {
        return when {
            // The closed section has no placeholder on any device; it is omitted when nothing is
            // closed.
            anyClosed(allCarts) -> listOf(
                CartListItem.HeaderItem(R.string.cart_list_past_orders_header)
            ) + filterClosedCarts(allCarts)
                .sortedBy { cart -> cart.dateSent ?: cart.dateModified ?: cart.date }
                .reversed()
                .map(CartListItem::CartItem)
            else -> emptyList()
        }
    }

    private fun filterOpenCarts(carts: Collection<Cart>): List<Cart> {
        // Because the comparison is with true here and with false below, a cart whose isOpen is
        // null would appear in neither section.
        return carts.filter { it.isOpen == true }
    }

    private fun filterClosedCarts(carts: Collection<Cart>): List<Cart> {
        return carts.filter { it.isOpen == false }
    }

    private fun anyOpen(carts: Collection<Cart>): Boolean {
        return carts.any { it.isOpen == true }
    }

    private fun anyClosed(carts: Collection<Cart>): Boolean {
        return carts.any { it.isOpen == false }
    }
}

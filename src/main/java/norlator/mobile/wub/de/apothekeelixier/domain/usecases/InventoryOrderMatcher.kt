/*
 * Decides whether an inventory item and an order refer to the same thing. It compares ids first
 * and falls back to the drug pzn. Each check needs the item's own value to be non-null, so two
 * missing values never count as a match.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

class InventoryOrderMatcher : (Item, Order) -> Boolean {
    override fun invoke(item: Item, order: Order): Boolean =
        matchesId(order, item) || matchesPzn(order, item)

    private fun matchesId(order: Order, item: Item): Boolean {
        return item._id != null && order.orderItem?._id == item._id
    }

    private fun matchesPzn(order: Order, item: Item): Boolean {
        return item.drug?.pzn != null && order.orderItem?.drug?.pzn == item.drug?.pzn
    }
}

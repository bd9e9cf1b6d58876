/*
 * Checks the item's own flags before PreorderManager is touched, so a refused item never reaches
 * the cart.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderBusinessException
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

/** Puts an item into the current cart; narcotics and items blocked from orders fail with [PreorderBusinessException]. */
class AddItemToCartUseCase(private val preorderManager: PreorderManager) : IoMainCompletable<Item> {

    /**
     * The if is evaluated when the Completable is built, not on subscribe, so the flags are read
     * at call time.
     */
    override fun unscheduledStream(param: Item): Completable =
        if (param.isNarcotic || param.isBlockedFromOrder) {
            // The error carries an Order made from the refused item.
            Completable.error(PreorderBusinessException(Order(param)))
        } else {
            // The cart's result is dropped; only completion or failure reaches the caller.
            preorderManager.addItemToCurrentCart(param).ignoreElement()
        }
}

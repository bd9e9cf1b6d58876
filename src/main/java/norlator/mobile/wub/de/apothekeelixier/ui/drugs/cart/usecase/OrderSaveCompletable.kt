/*
 * Saves an order into the cart whose id is passed to the stream, after rejecting narcotic and
 * out-of-distribution items with their own exceptions. Instances are immutable: the
 * single-argument constructor holds no order, and withOrder returns a new instance that carries
 * one.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.usecase

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.OutOfDistributionException
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderBusinessException
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import io.reactivex.Completable
import io.reactivex.Single

class OrderSaveCompletable(
        private val preorderManager: PreorderManager,
        private val order: Order?
) : IoMainCompletable<Long> {

    constructor(preorderManager: PreorderManager) : this(preorderManager, null)

    private fun error(e: Throwable) = Completable.error(e)

    /**
     * Looks up the cart by id, then creates or updates the order in it; if the lookup fails, the
     * completable fails too.
     */
    private fun saveOrder(cartId: Long, order: Order) =
            preorderManager.cartById(cartId)
                    .flatMapCompletable { cart ->
                        preorderManager.createOrUpdateOrder(cart, order)
                    }

    /**
     * checkNotNull runs when the stream is built, not on subscription, so streaming from an
     * instance without an order throws IllegalStateException right away.
     */
    private fun createOrder(cartId: Long) = order.let { order ->
        checkNotNull(order) { "items should be set via wither items()" }

        // fromCallable defers the narcotic and distribution checks until subscription.
        Single.fromCallable { order }
                .flatMapCompletable {
                    // Narcotic is tested first, so an item that is both narcotic and out of
                    // distribution fails with PreorderBusinessException.
                    if (isNarcotic(it)) {
                        error(PreorderBusinessException(it))
                    } else if (isOutOfDistribution(it)) {
                        error(OutOfDistributionException(it))
                    } else {
                        saveOrder(cartId, it)
                    }
                }
    }

    fun withOrder(order: Order) =
            OrderSaveCompletable(preorderManager, order)

    override fun unscheduledStream(t: Long) = createOrder(t)

    private fun isNarcotic(order: Order) = order.orderItem?.isNarcotic == true

    /**
     * A missing item, drug, details or flag counts as in distribution, so this returns false.
     */
    private fun isOutOfDistribution(order: Order) =
            order.orderItem?.drug?.details?.isInDistribution?.not() ?: false
}

/*
 * Turns the manager's continuing cart stream into a one-shot read and leaves scheduling out of
 * unscheduledStream.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart

/** All carts with their orders, read once. */
class LoadAllCartsUseCase(private val preorderManager: PreorderManager) : IoMainSingle0<List<Cart>> {

    /**
     * firstOrError takes the first list and disposes the stream. A stream that completes empty
     * makes the Single fail with NoSuchElementException.
     */
    override fun unscheduledStream(): Single<List<Cart>> = preorderManager.allCartsStream.firstOrError()
}

package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import javax.inject.Inject

/** The open cart (the newest one) with its orders, offers among them; an empty cart when none is open. */
class SpecialOfferCartUseCase @Inject constructor(private val preorderManager: PreorderManager) {

    fun start(): Single<Cart> = preorderManager.allCartsStream.firstOrError()
        .map { carts -> carts.filter { it.isOpen == true }.maxByOrNull { it.date?.time ?: 0L } ?: Cart() }
}

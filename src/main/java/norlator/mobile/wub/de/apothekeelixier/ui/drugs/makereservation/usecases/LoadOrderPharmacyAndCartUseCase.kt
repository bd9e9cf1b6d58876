/*
 * Loads the current pharmacy and a cart as one Single, for callers such as the calendar view model
 * built in the preorder module. IoMainSingle adds the scheduling around unscheduledStream.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart

/** The pharmacy that receives the reservation, together with the cart of the given id. */
class LoadOrderPharmacyAndCartUseCase(
    private val currentPharmacyUseCase: CurrentPharmacyUseCase,
    private val preorderManager: PreorderManager
) : IoMainSingle<Pair<PharmacyDetails, Cart>, Long> {

    /**
     * Both sources are subscribed side by side, and the pair is emitted only when both succeed. If
     * either fails, the whole Single fails with that error.
     */
    override fun unscheduledStream(param: Long): Single<Pair<PharmacyDetails, Cart>> =
        Single.zip(
            currentPharmacyUseCase.execute(),
            preorderManager.cartById(param),
            BiFunction { details: PharmacyDetails, cart: Cart -> Pair(details, cart) }
        )
}

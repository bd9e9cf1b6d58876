package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import javax.inject.Inject

/**
 * The chosen pharmacy while the preorder screen is shown, but only a pharmacy that takes no
 * reservations through the app (one without subscription), so the screen can offer calling or
 * writing to it instead.
 */
class PharmacyWhenPreorderVisibleUseCase @Inject constructor(
    private val pharmacyManager: PharmacyManager
) : IoMainObservable0<PharmacyDetails> {

    override fun unscheduledStream(): Observable<PharmacyDetails> =
        pharmacyManager.pharmacy.filter { !it.hasSubscription }
}

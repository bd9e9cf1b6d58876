package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.ShownDrugsTab
import javax.inject.Inject

/**
 * The chosen pharmacy each time the preorder tab comes into view, but only a pharmacy that takes no
 * reservations through the app (one without subscription), so the screen can offer calling or
 * writing to it instead.
 */
class PharmacyWhenPreorderVisibleUseCase @Inject constructor(
    private val pharmacyManager: PharmacyManager,
    private val shownDrugsTab: ShownDrugsTab
) : IoMainObservable0<PharmacyDetails> {

    override fun unscheduledStream(): Observable<PharmacyDetails> =
        pharmacyManager.pharmacy.filter { !it.hasSubscription }
            .flatMap { pharmacy -> shownDrugsTab.whenShown(DrugsTab.PREORDER).map { pharmacy } }
}

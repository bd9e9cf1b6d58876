/*
 * Turns the manager's pharmacy stream into a one-shot value.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import javax.inject.Inject

/** The details of the chosen pharmacy, once. */
class CurrentPharmacyUseCase @Inject constructor(private val pharmacyManager: PharmacyManager) {

    /**
     * Takes the first emitted details; if the stream completes without any, the Single fails with
     * NoSuchElementException.
     */
    fun execute(): Single<PharmacyDetails> = pharmacyManager.pharmacy.firstOrError()
}

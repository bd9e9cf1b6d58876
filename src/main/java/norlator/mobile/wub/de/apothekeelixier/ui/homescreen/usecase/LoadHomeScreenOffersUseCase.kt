/*
 * Loads the special offers for the pharmacy's customer number and keeps only those marked valid.
 * The stream is returned without schedulers.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.business.SpecialOffersService
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import javax.inject.Inject

/** The pharmacy's valid special offers for the home screen's master widget. */
class LoadHomeScreenOffersUseCase @Inject constructor(
    private val specialOffersService: SpecialOffersService,
    private val pharmacyManager: PharmacyManager
) : IoMainSingle0<List<Offer>> {

    /**
     * The customer number is read when this method builds the stream, so the pharmacy setup must
     * exist before it is called. If no offer is valid, the result is an empty list.
     */
    override fun unscheduledStream(): Single<List<Offer>> =
        specialOffersService.getOffers(pharmacyManager.pharmacySetup.customerNumber).map { offers -> offers.filter { it.isValid } }
}

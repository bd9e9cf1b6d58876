/*
 * Asks the magazine service for the page of the current pharmacy's customer number and keeps only
 * the first cover's image URL.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.business.MagazinesService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import javax.inject.Inject

/** The cover image URL of the pharmacy's newest magazine; fails when it has none. */
class LoadFirstMagazineImageCoverUseCase @Inject constructor(
    private val magazinesService: MagazinesService,
    private val pharmacyManager: PharmacyManager
) : IoMainSingle0<String> {

    /**
     * The customer number is read when the stream is built; an empty cover list makes first()
     * throw NoSuchElementException inside map, failing the Single.
     */
    override fun unscheduledStream(): Single<String> =
        magazinesService.getMagazinesPage(pharmacyManager.pharmacySetup.customerNumber)
            .map { page -> page.covers.first().imageUrl }
}

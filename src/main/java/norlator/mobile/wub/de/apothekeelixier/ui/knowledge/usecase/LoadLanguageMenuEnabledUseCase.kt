package norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isAdviceEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isGlossaryEnabled
import javax.inject.Inject

/** Whether the article language menu is offered: the articles in other languages are the adviser and the glossary. */
class LoadLanguageMenuEnabledUseCase @Inject constructor(
    private val pharmacyManager: PharmacyManager
) : IoMainSingle0<Boolean> {

    override fun unscheduledStream(): Single<Boolean> =
        pharmacyManager.getPharmacy().firstOrError().map { it.appConfig.isAdviceEnabled() || it.appConfig.isGlossaryEnabled() }
}

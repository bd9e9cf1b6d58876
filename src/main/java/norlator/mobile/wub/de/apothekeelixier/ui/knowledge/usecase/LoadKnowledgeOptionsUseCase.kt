/*
 * Lists the knowledge sections that the current pharmacy has switched on. Only the first pharmacy
 * emission is read, so the list does not follow later configuration changes. If the pharmacy
 * stream completes empty, firstOrError makes the Single fail. Sections are filtered from
 * KnowledgeSection.values(), which keeps their declaration order.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isAdviceEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isGlossaryEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isHealingPlantsEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isLaboFindingsEnabled
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.KnowledgeSection
import javax.inject.Inject

/** The knowledge sections (tabs) the pharmacy offers, in the order of [KnowledgeSection]. */
class LoadKnowledgeOptionsUseCase @Inject constructor(
    private val pharmacyManager: PharmacyManager
) : IoMainSingle0<List<KnowledgeSection>> {

    override fun unscheduledStream(): Single<List<KnowledgeSection>> =
        pharmacyManager.getPharmacy().firstOrError().map { pharmacy ->
            KnowledgeSection.values().filter { isEnabled(it, pharmacy.appConfig) }
        }

    /**
     * The when has no else branch, so a new KnowledgeSection does not compile until it gets a rule
     * here. Magazines count as on through their preview flag alone.
     */
    private fun isEnabled(section: KnowledgeSection, config: PharmacyAppConfig): Boolean = when (section) {
        KnowledgeSection.NEWS -> config.news.enabled
        KnowledgeSection.MAGAZINES -> config.printMagazines.previewEnabled
        KnowledgeSection.ADVISER -> config.isAdviceEnabled()
        KnowledgeSection.HERBS -> config.isHealingPlantsEnabled()
        KnowledgeSection.LABORATORY -> config.isLaboFindingsEnabled()
        KnowledgeSection.GLOSSARY -> config.isGlossaryEnabled()
    }
}

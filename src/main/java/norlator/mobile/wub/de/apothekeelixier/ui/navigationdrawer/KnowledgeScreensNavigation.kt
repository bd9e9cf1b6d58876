package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.KnowledgeFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.KnowledgeSection
import javax.inject.Inject

/** Opens the knowledge screens (library, news, magazines and the knowledge sections) on the main screen. */
class KnowledgeScreensNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /**
     * Shows the knowledge screen at the entry's tab (the magazines page for MAGAZINES, the adviser for the library
     * itself and its articles); false when the pharmacy has the library off.
     */
    fun navigate(navigation: AppNavigation, pharmacy: PharmacyDetails): Boolean {
        if (!pharmacy.appConfig.isLibraryNavDrawerEnabled) return false
        val section = KnowledgeSection.values().firstOrNull { it.navigation == navigation }
            ?: if (navigation == AppNavigation.MAGAZINES) KnowledgeSection.MAGAZINES else KnowledgeSection.default
        FragmentReplacer(activity.supportFragmentManager, KnowledgeFragment2.newInstance(section)).show()
        return true
    }

    companion object {
        fun supportedNavigations(): Collection<AppNavigation> = listOf(
            AppNavigation.KNOWLEDGE,
            AppNavigation.NEWS,
            AppNavigation.MAGAZINES,
            AppNavigation.ARTICLES,
            AppNavigation.LIBRARY_MAGAZINES,
            AppNavigation.KNOWLEDGE_LABO,
            AppNavigation.KNOWLEDGE_HERBS,
            AppNavigation.KNOWLEDGE_GLOSSARY,
            AppNavigation.KNOWLEDGE_ADVISER
        )
    }
}

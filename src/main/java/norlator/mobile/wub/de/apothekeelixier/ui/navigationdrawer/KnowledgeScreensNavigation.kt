package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import javax.inject.Inject

/** Opens the knowledge screens (library, news, magazines and the knowledge sections) on the main screen. */
class KnowledgeScreensNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** The knowledge screens (KnowledgeFragment2) are not in the build yet: each of them counts as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navigation: AppNavigation, pharmacy: PharmacyDetails): Boolean = false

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

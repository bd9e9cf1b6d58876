package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.drugscreens

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens the drug screens (my medicines, planner, preorder, reminders, interactions, leaflets) on the main screen. */
class DrugScreensNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** The drug screens (DrugsFragment and its tabs) are not in the build yet: each counts as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navigation: AppNavigation, pharmacy: PharmacyDetails): Boolean = false

    companion object {
        fun supportedNavigations(): Collection<AppNavigation> = listOf(
            AppNavigation.MY_MEDICINES,
            AppNavigation.PLANNER,
            AppNavigation.PREORDER,
            AppNavigation.REMINDERS,
            AppNavigation.INTERACTIONS,
            AppNavigation.LEAFLET,
            AppNavigation.PLANNER_PLUS
        )
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.drugscreens

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsTabNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.TabListBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens the drug screens (my medicines, planner, preorder, reminders, interactions, leaflets) on the main screen. */
class DrugScreensNavigation @Inject constructor(private val activity: AppCompatActivity, private val deviceType: DeviceType) {

    /** Opens the entry's tab of the drugs screen; false (not available) when the pharmacy or the build has no such tab. */
    fun navigate(navigation: AppNavigation, pharmacy: PharmacyDetails): Boolean {
        val tab = when (navigation) {
            AppNavigation.REMINDERS -> DrugsTab.REMINDERS
            AppNavigation.PREORDER -> DrugsTab.PREORDER
            AppNavigation.INTERACTIONS -> DrugsTab.INTERACTIONS
            AppNavigation.LEAFLET -> DrugsTab.LEAFLET
            else -> DrugsTab.PLANNER
        }
        if (tab !in TabListBuilder(deviceType, pharmacy.appConfig).build()) return false
        DrugsTabNavigator(activity.supportFragmentManager).navigateToTab(tab)
        return true
    }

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

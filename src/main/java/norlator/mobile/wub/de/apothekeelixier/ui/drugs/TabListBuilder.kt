package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab

/** The tabs of the drugs screen that the pharmacy's configuration enables and whose screens are in the build. */
class TabListBuilder(private val deviceType: DeviceType, private val appConfig: PharmacyAppConfig) {

    fun build(): List<DrugsTab> = DrugsTab.values().filter { tab ->
        tab in DrugsPagerAdapter.tabFragments && when (tab) {
            DrugsTab.PLANNER -> appConfig.mydrugs.enabled
            DrugsTab.REMINDERS -> appConfig.mydrugs.enabled && appConfig.mydrugs.isReminderEnabled
            DrugsTab.PREORDER -> true
            DrugsTab.INTERACTIONS -> appConfig.interactionCheck.enabled
            DrugsTab.LEAFLET -> appConfig.leaflet.enabled
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.emergency

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import javax.inject.Inject

/** Opens the emergency pharmacy search (from the drawer or the home-screen widget). */
class EmergencyPharmacyNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** The drawer entry and the home-screen widget open the same search; false when the pharmacy has it off. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navigation: AppNavigation, config: PharmacyAppConfig): Boolean {
        if (!config.emergencyPharmacySearch.enabled) return false
        FragmentReplacer(activity.supportFragmentManager, EmergencyPharmacyFragment.newInstance()).show()
        return true
    }
}

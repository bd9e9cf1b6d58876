package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.emergency

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens the emergency pharmacy search (from the drawer or the home-screen widget). */
class EmergencyPharmacyNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** EmergencyPharmacyFragment is not in the build yet: the search counts as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navigation: AppNavigation, config: PharmacyAppConfig): Boolean = false
}

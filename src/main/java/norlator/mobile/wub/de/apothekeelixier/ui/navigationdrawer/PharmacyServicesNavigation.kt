package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.PharmacyServicesFragment
import javax.inject.Inject

/** Opens the pharmacy's services on the main screen. */
class PharmacyServicesNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** False when the pharmacy has its service catalogue off. */
    fun navigate(config: PharmacyAppConfig): Boolean {
        if (!config.isPharmacyServicesNavDrawerEnabled) return false
        FragmentReplacer(activity.supportFragmentManager, PharmacyServicesFragment.createFragment()).show()
        return true
    }
}

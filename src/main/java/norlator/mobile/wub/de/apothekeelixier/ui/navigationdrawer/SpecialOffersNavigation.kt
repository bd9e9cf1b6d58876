package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.SpecialOffersFragment
import javax.inject.Inject

/** Opens the pharmacy's special offers on the main screen. */
class SpecialOffersNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** False when the pharmacy has its special offers off. */
    fun navigate(config: PharmacyAppConfig): Boolean {
        if (!config.isOffersNavDrawerEnabled) return false
        FragmentReplacer(activity.supportFragmentManager, SpecialOffersFragment.newInstance()).show()
        return true
    }
}

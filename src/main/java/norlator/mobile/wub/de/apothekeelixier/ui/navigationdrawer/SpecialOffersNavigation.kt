package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import javax.inject.Inject

/** Opens the pharmacy's special offers on the main screen. */
class SpecialOffersNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** SpecialOffersFragment is not in the build yet: the offers count as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(config: PharmacyAppConfig): Boolean = false
}

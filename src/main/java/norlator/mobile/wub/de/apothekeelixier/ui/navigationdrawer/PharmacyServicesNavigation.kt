package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import javax.inject.Inject

/** Opens the pharmacy's services on the main screen. */
class PharmacyServicesNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** PharmacyServicesFragment is not in the build yet: the services count as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(config: PharmacyAppConfig): Boolean = false
}

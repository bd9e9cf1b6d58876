package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import android.view.View
import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails

/** Builds the pharmacy's home screen for the measured size and hands the finished view to [onHomeScreenReady]. */
interface HomeScreenManager {
    fun initHomeScreen(
        height: Int,
        width: Int,
        parent: ViewGroup,
        pharmacy: PharmacyDetails,
        onHomeScreenReady: (view: View) -> Unit
    )
}

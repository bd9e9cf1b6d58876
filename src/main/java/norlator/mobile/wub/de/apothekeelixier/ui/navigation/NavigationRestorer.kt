package norlator.mobile.wub.de.apothekeelixier.ui.navigation

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import javax.inject.Inject

/**
 * Opens the screen an intent asks for (its NAVIGATION_INTENT_EXTRA, else its deep-link host) over the home screen;
 * an intent without one shows the home screen when nothing is shown yet. Each request is handled once.
 */
class NavigationRestorer @Inject constructor(
    private val activity: AppCompatActivity,
    private val navigator: PharmacyNavigator
) {

    fun restore(intent: Intent, details: PharmacyDetails) {
        val requested = intent.getStringExtra(NAVIGATION_INTENT_EXTRA) ?: intent.data?.host
        intent.removeExtra(NAVIGATION_INTENT_EXTRA)
        intent.data = null

        if (activity.supportFragmentManager.findFragmentById(R.id.mainViewFragmentsContainer) == null) {
            navigator.openHomescreen()
        }
        val navigation = requested?.let { AppNavigation.getByNavigationByIntent(activity, it) } ?: return
        if (navigation != AppNavigation.NO_NAVIGATION && navigation != AppNavigation.HOMESCREEN) {
            navigator.navigateTo(navigation, details)
        }
    }

    companion object {
        const val NAVIGATION_INTENT_EXTRA = "NAVIGATION_INTENT_EXTRA"
    }
}

/*
 * Hosts PharmacyServicesFragment on the main screen and waits until its RecyclerView adapter holds
 * services loaded while the StandInServer rule is active. The second test then uses the call and
 * email menu items. It checks that they start dial and sendto intents carrying the pharmacy's
 * number and address.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.deviceHandles
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PharmacyServicesFragmentTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Returns 0 while the list or its adapter is missing, so runUntil can poll before the view
     * exists.
     */
    private fun Activity.services() = findViewById<RecyclerView>(R.id.uiPharmacyServicesList)?.adapter?.itemCount ?: 0

    @Test
    fun showsThePharmacysServicesFromTheServer() {
        val activity = showOnMainScreen(PharmacyServicesFragment.createFragment()).requireActivity()
        runUntil { activity.services() > 0 }
        assertTrue("no services shown", activity.services() > 0)
    }

    @Test
    fun theContactButtonsCallAndWriteToThePharmacy() {
        // Lets ACTION_DIAL with tel and ACTION_SENDTO with mailto resolve on the shadow device, so
        // both intents can be started.
        deviceHandles(Intent.ACTION_DIAL, "tel")
        deviceHandles(Intent.ACTION_SENDTO, "mailto")
        // The device is made to report telephony, as a phone would.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val activity = showOnMainScreen(PharmacyServicesFragment.createFragment()).requireActivity()
        runUntil { activity.services() > 0 }
        shadowOf(activity).clickMenuItem(R.id.call_pharmacy)
        assertEquals("tel:02582 99170", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // Each nextStartedActivity call removes the intent it returns, so the mail check sees only
        // what the second click started.
        shadowOf(activity).clickMenuItem(R.id.email_pharmacy)
        assertEquals("mailto:info@sertuerner-apotheke-everswinkel.de", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}

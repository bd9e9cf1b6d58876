package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PharmacyServicesFragmentTest {

    @get:Rule
    val server = StandInServer()

    private fun Activity.services() = findViewById<RecyclerView>(R.id.uiPharmacyServicesList)?.adapter?.itemCount ?: 0

    @Test
    fun showsThePharmacysServicesFromTheServer() {
        val activity = showOnMainScreen(PharmacyServicesFragment.createFragment()).requireActivity()
        runUntil { activity.services() > 0 }
        assertTrue("no services shown", activity.services() > 0)
    }
}

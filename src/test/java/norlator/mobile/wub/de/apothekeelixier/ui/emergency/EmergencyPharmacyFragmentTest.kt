package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.ui.EmergencyDetailsPharmacyActivity
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyPharmacyFragmentTest {

    @get:Rule
    val server = StandInServer()

    private fun Activity.list() = findViewById<RecyclerView>(R.id.uiEmergencyPharmacyList)

    @Test
    fun searchesByPostalCodeAndOpensAPharmacysDetails() {
        val activity = showOnMainScreen(EmergencyPharmacyFragment.newInstance()).requireActivity()
        activity.findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput).apply {
            setText("48351")
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        runUntil { (activity.list().adapter?.itemCount ?: 0) > 0 }
        val list = activity.list()
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()

        val details = shadowOf(activity).nextStartedActivity
        assertEquals(EmergencyDetailsPharmacyActivity::class.java.name, details.component?.className)
        val screen = Robolectric.buildActivity(EmergencyDetailsPharmacyActivity::class.java, details).setup().get()
        assertNotNull(screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as? EmergencyMapFragment)
    }
}

/*
 * Tests the emergency pharmacy screen shown on the main screen. It covers a postal code search,
 * the near-me list that a device location brings, and the permission dialog when there is no
 * location. It also covers the map with its markers and details panel, and the details activity
 * with its call and route buttons. Rows are read only after the list is measured and laid out. The
 * map is reached through the nested fragment managers that hold it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.deviceAt
import norlator.mobile.wub.de.apothekeelixier.deviceHandles
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.ui.EmergencyDetailsPharmacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyPharmacyFragmentTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Looks the list up anew on each call, since it is read before and after the adapter fills.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.uiEmergencyPharmacyList)

    @Test
    fun searchesByPostalCodeAndOpensAPharmacysDetails() {
        val activity = showOnMainScreen(EmergencyPharmacyFragment.newInstance()).requireActivity()
        activity.findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput).apply {
            setText("48351")
            // The search action of the keyboard starts the query for the typed postal code.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        runUntil { (activity.list().adapter?.itemCount ?: 0) > 0 }
        val list = activity.list()
        list.measure(0, 0)
        // Measuring and laying the list out at a fixed size makes the adapter's rows into child
        // views, so getChildAt finds them.
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()

        // The row's tap starts the details activity; its intent is then launched directly to check
        // the screen it builds.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(EmergencyDetailsPharmacyActivity::class.java.name, details.component?.className)
        val screen = launch(EmergencyDetailsPharmacyActivity::class.java, details)
        assertNotNull(screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as? EmergencyMapFragment)
    }

    @Test
    fun nearMeListsTheDutyPharmaciesNearestFirstWithDistanceAndDutyTime() {
        // Once the device has a location, the near-me list loads without any input.
        deviceAt(51.96, 7.63)
        val activity = showOnMainScreen(EmergencyPharmacyFragment.newInstance()).requireActivity()
        // More than one row is awaited, so the order of the distances can be checked.
        val rows = runUntil { activity.list()?.takeIf { (it.adapter?.itemCount ?: 0) > 1 } }
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        val distances = (0 until rows.childCount).map {
            // Each distance is read in German form: 1,4 km loses the suffix, the comma becomes a
            // point, and 1.4 is parsed.
            rows.getChildAt(it).findViewById<TextView>(R.id.uiEmergencyPharmacyDistance).text.removeSuffix(" km").toString().replace(',', '.').toDouble()
        }
        // The distances must already be in ascending order, nearest first.
        assertEquals(distances.sorted(), distances)
        // The duty text has two day.month dates, each at 08:30.
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.uiEmergencyPharmacyDuty).text.matches(Regex("Notdienst \\d\\d\\.\\d\\d\\. 08:30 – \\d\\d\\.\\d\\d\\. 08:30 Uhr")))
    }

    @Test
    fun withoutPermissionThePermissionDialogShows() {
        // No location is set for the device here, so the screen asks for permission at once.
        showOnMainScreen(EmergencyPharmacyFragment.newInstance())
        shownDialog(RuntimeEnvironment.getApplication().getString(R.string.permission_location))
    }

    @Test
    fun onTheMapAPharmacysMarkerShowsItsDetailsPanel() {
        deviceAt(51.96, 7.63)
        val activity = showOnMainScreen(EmergencyPharmacyFragment.newInstance()).requireActivity() as FragmentActivity
        runUntil { (activity.list()?.adapter?.itemCount ?: 0) > 0 }
        // The menu item switches from the list to the map.
        shadowOf(activity).clickMenuItem(R.id.changePharmacyShowMap)
        var map: GoogleMap? = null
        // The map screen is a child fragment of one of the activity's fragments, so each top
        // fragment's child manager is searched.
        val mapScreen = runUntil { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.firstOrNull { it is EmergencyMapFragment } }
        runUntil { mapScreen.childFragmentManager.findFragmentById(R.id.map_fragment_container) as? SupportMapFragment }.getMapAsync { map = it }
        // Every marker is clicked in each round until the details container has a view.
        runUntil {
            map?.markers?.forEach { map!!.clickMarker(it) }
            mapScreen.childFragmentManager.findFragmentById(R.id.emergency_pharmacy_details_container)?.view
        }

        // the screen's view is built anew (as on coming back to it): the new map shows the pharmacies again
        val emergency = mapScreen.requireParentFragment()
        activity.supportFragmentManager.beginTransaction().detach(emergency).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(emergency).commitNow()
        var newMap: GoogleMap? = null
        // After attach, the map fragment is looked up again and a new map is requested from it.
        // Markers on that map show the pharmacies were added once more.
        runUntil { mapScreen.childFragmentManager.findFragmentById(R.id.map_fragment_container) as? SupportMapFragment }.getMapAsync { newMap = it }
        runUntil { newMap?.markers?.takeIf { it.isNotEmpty() } }
    }

    @Test
    fun theDetailsScreenCallsAndShowsTheRoute() {
        // The device gets apps for dialing and for geo uris, so the two buttons' intents can
        // start.
        deviceHandles(Intent.ACTION_DIAL, "tel")
        deviceHandles(Intent.ACTION_VIEW, "geo")
        // The pharmacy is built in the test, so the details screen needs no network.
        val pharmacy = EmergencyPharmacy("Rosen-Apotheke", EmergencyPharmacy.Location(EmergencyPharmacy.Address("Oststraße 12", "48231", "Warendorf"),
            EmergencyPharmacy.GeoLocation(51.9539, 7.9933)), EmergencyPharmacy.Contact("02581 63340"))
        val screen = launch(EmergencyDetailsPharmacyActivity::class.java,
            EmergencyDetailsPharmacyActivity.createIntent(pharmacy, RuntimeEnvironment.getApplication()))
        runUntil { screen.findViewById<View>(R.id.uiEmergencyDetailsCall) }.performClick()
        // The number goes into the tel uri as stored, space included.
        assertEquals("tel:02581 63340", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.uiEmergencyDetailsDirections).performClick()
        // The route opens a geo uri at 0,0 with the pharmacy's latitude first in its query.
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("geo:0,0?q=51.9539"))
    }
}

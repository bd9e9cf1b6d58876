/*
 * Exercises pharmacy search and switching against the server rule. It covers searching by text,
 * the empty state, the retry dialog, the nearby map with its markers, the details pane, choosing a
 * pharmacy, and the dialogs shown when a pharmacy has no subscription or no reservation. Small
 * extensions read an activity's search input, result list and shown texts. For the tests that act
 * on one pharmacy, openDetails chains the search, a result tap and the details load.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.deviceAt
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.PharmacyDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchActivity
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChangePharmacyTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    private fun FragmentActivity.search(text: String) = findViewById<EditText>(R.id.uiChangePharmacySearchInput).run {
        // After setting the text, the helper fires the keyboard's search action, which is what
        // starts the search in these tests.
        setText(text)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.uiChangePharmacyRecycler)

    private fun Activity.shown() = shownTexts(window.decorView)

    /**
     * Stays null until a PharmacyDetailsFragment sits in the details container, so it can drive
     * runUntil.
     */
    private fun details(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.uiChangePharmacyDetailsContainer) as? PharmacyDetailsFragment

    private fun openDetails(text: String): FragmentActivity {
        val activity = launch(PharmacySearchActivity::class.java)
        activity.search(text)
        // Once its view holder exists, taps the item at adapter position 1, the second one, then
        // waits for the details fragment's view.
        runUntil { activity.list()?.findViewHolderForAdapterPosition(1) }.itemView.performClick()
        runUntil { details(activity)?.view }
        return activity
    }

    @Test
    fun searchListsTheMatchesAndNoMatchShowsTheEmptyState() {
        val activity = launch(PharmacySearchActivity::class.java)
        activity.search("Münster")
        runUntil { "Löwen-Apotheke" in activity.shown() }
        assertTrue(activity.shown().contains("Apotheke am Prinzipalmarkt"))
        assertFalse(activity.shown().contains("Sertürner-Apotheke"))

        activity.search("Hamburg")
        // A search with no match switches the list's animator to child 0, the empty state.
        runUntil { activity.findViewById<ViewAnimator>(R.id.uiChangePharmacyListAnimator).displayedChild == 0 }
    }

    @Test
    fun withoutTheServerTheRetryDialogShows() {
        server.stop()
        val activity = launch(PharmacySearchActivity::class.java)
        activity.search("Telgte")
        // With the server stopped, the search fails into a dialog. The server is started again
        // before the positive button retries.
        runUntil { ShadowDialog.getLatestDialog()?.isShowing }
        server.start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { "Stadt-Apotheke Telgte" in activity.shown() }
    }

    @Test
    fun nearbyPharmaciesAreMarkersAndAMarkerOpensItsPharmacy() {
        deviceAt(51.96, 7.63)
        val activity = launch(PharmacySearchActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.changePharmacyShowMap)
        // The map screen is the fragment that the map menu item places in the content container.
        val mapScreen = runUntil { activity.supportFragmentManager.findFragmentById(R.id.uiChangePharmacyContentContainer) as? ChangePharmacyFragment2 }
        // The map arrives by callback, so it is captured into a variable and waited for together
        // with at least two markers.
        var map: GoogleMap? = null
        runUntil { mapScreen.childFragmentManager.findFragmentById(R.id.uiChangePharmacyOverViewMap) as? SupportMapFragment }
            .getMapAsync { map = it }
        val markers = runUntil { map?.markers?.takeIf { it.size >= 2 } }
        // the camera fits the pharmacies found around the position
        assertTrue(map!!.projection.visibleRegion.latLngBounds.contains(markers.first().position))

        // Clicking a marker's info window opens the same details pane as tapping a list item.
        map!!.clickInfoWindow(markers.first { it.title == "Löwen-Apotheke" })
        runUntil { details(activity)?.view }
        assertTrue(activity.shown().contains("Ludgeristraße 54 48143 Münster"))
    }

    @Test
    fun choosingAPharmacyRestartsTheAppWithIt() {
        val activity = openDetails("Telgte")
        activity.findViewById<View>(R.id.uiPharmacySelectAsNew).performClick()
        // Choosing restarts at StartActivity and stores the pharmacy's customer number in the
        // pharmacy preferences.
        assertEquals(StartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("5502914", app.getSharedPreferences("pharmacy", 0).getString("customer_number", null))
    }

    @Test
    fun aPharmacyWithoutAppSubscriptionCannotBeChosen() {
        val activity = openDetails("Löwen")
        assertFalse(activity.findViewById<View>(R.id.uiPharmacySelectAsNew).isShown)
    }

    @Test
    fun theNoSubscriptionDialogCallsThePharmacyOrOpensTheSearch() {
        val activity = launch(MainActivity::class.java)
        // Once shown, the dialog is looked up with its class name as the tag.
        NoSubscriptionDialog.show(activity.supportFragmentManager, "02582 99170")
        val dialog = runUntil { activity.supportFragmentManager.findFragmentByTag(NoSubscriptionDialog::class.java.name)?.view }
        dialog.findViewById<View>(R.id.uiNoSubscriptionSelectPharmacy).performClick()
        assertEquals(PharmacySearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        dialog.findViewById<View>(R.id.uiNoSubscriptionCall).performClick()
        val call = runUntil { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_DIAL, call.action)
        // The dialled number keeps only its digits, so the space in the given number is dropped.
        assertEquals("tel:0258299170", call.dataString)
        // After dialling, the activity hosting the dialog is finishing.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theNoReservationDialogOffersThePharmacysPhone() {
        val activity = launch(MainActivity::class.java)
        NoReservationDialog.show(activity.supportFragmentManager, "02582 99170", "info@example.de")
        val dialog = runUntil { activity.supportFragmentManager.findFragmentByTag(NoReservationDialog::class.java.name)?.view }
        // Although an e-mail address is passed, the e-mail option is not shown.
        assertFalse(dialog.findViewById<View>(R.id.uiNoReservationEmail).isShown)
        dialog.findViewById<View>(R.id.uiNoReservationCall).performClick()
        assertEquals(Intent.ACTION_DIAL, runUntil { shadowOf(activity).nextStartedActivity }.action)
    }

    @Test
    fun theHelpMenuOpensTheSearchHelp() {
        val activity = launch(PharmacySearchActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.search_help_menu)
        assertEquals(PharmacySearchHelpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theCouldNotLoadNoticeShows() {
        val activity = launch(MainActivity::class.java)
        CouldNotLoadOnlineDataScreen(activity).show()
        // Only checks that a dialog with the notice's title appears.
        shownDialog(activity.getString(R.string.change_pharmacy_cannot_load_online_data_title))
    }
}

/*
 * Robolectric tests of the main screen, each started through MainScreen.start() with the
 * StandInServer rule in place. The first class checks the phone layout: the home fragment and
 * drawer title, which drawer entries appear, and that a back press closes an open drawer before it
 * can finish the activity. A test with tablet qualifiers expects MainActivityL with a closed
 * SlidingPaneLayout. The second class drives links through start and newIntent. It also posts
 * MainEvent values straight into the view model's LiveData, so each prompt can be checked without
 * the code that normally emits it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.main

import android.content.DialogInterface
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import norlator.mobile.wub.de.apothekeelixier.domain.main.events.MainEvent
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArActivity
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoSubscriptionDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.HomeScreenFragment
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The annotation targets the getter because JUnit reads rules from public members, and a
     * Kotlin property exposes a getter rather than a public field; the rule wraps every test in
     * the class.
     */
    @get:Rule
    val server = StandInServer()

    @Test
    fun opensOnTheHomeScreenWithThePharmacysDrawerAndBackClosesTheDrawerFirst() {
        val activity = MainScreen.start().get()
        val drawer = activity.navigationDrawer
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainViewFragmentsContainer) is HomeScreenFragment)
        assertEquals("Startseite", drawer.titleView?.text.toString())
        // the pharmacy offers no shop: its entry is left out
        val entries = drawer.drawer!!.drawerItems.map { AppNavigation.getById(it.identifier.toInt()) }
        assertTrue(AppNavigation.EMERGENCY in entries && AppNavigation.SHOP !in entries)
        val layout = drawer.drawer!!.drawerLayout
        // Opening without animation puts the drawer into the open state at once, so the following
        // back press has an open drawer to act on.
        layout.openDrawer(Gravity.START, false)
        activity.onBackPressed()
        // the drawer slides shut (Robolectric draws no frames: the slide is moved on by hand)
        runUntil { layout.computeScroll(); !layout.isDrawerOpen(Gravity.START) }
        // isFinishing is checked as well, since a back press that reached the activity instead of
        // the drawer would finish it.
        assertFalse(layout.isDrawerOpen(Gravity.START) || activity.isFinishing)
    }

    /**
     * The qualifiers give a 1280×800 dp landscape screen, which is expected to make
     * MainScreen.start() produce MainActivityL.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun onATabletTheDrawerIsTheCollapsedSidePanel() {
        val activity = MainScreen.start().get()
        assertTrue(activity is MainActivityL)
        val pane = activity.findViewById<SlidingPaneLayout>(R.id.pane)
        // The panel must be a child of the pane, and the pane must be closed, so the side panel
        // starts collapsed.
        assertTrue(pane.indexOfChild(activity.findViewById(R.id.panel)) >= 0 && !pane.isOpen)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityPromptsAndLinksTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aLinkOpensItsScreenAlsoOnANewIntent() {
        // Starting with the homepage host hands off at once to an outside activity with the
        // website's https address as its data.
        val controller = MainScreen.start(app.getString(R.string.uri_host_homepage))
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals("https://www.sertuerner-apotheke-everswinkel.de", browser.dataString)
        // newIntent delivers the second link to the running activity instead of creating a new
        // one.
        controller.newIntent(MainActivity.createIntent(app, app.getString(R.string.uri_host_ar_scanner), true))
        // The AR screen starts later than the new intent arrives, so the test peeks until it is
        // queued before popping it.
        runUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals(ArActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
    }

    @Test
    fun promptsShowAndTheDataUsageAnswerIsStored() {
        val activity = MainScreen.start().get()
        // shownDialog finds the showing dialog by its message, and the cast gives access to its
        // buttons.
        val dataUsage = shownDialog(app.getString(R.string.data_usage_message)) as AlertDialog
        @Suppress("UNCHECKED_CAST")
        val events = ViewModelProvider(activity, activity.viewModelFactory)[MainViewModel::class.java].events() as MutableLiveData<MainEvent>
        dataUsage.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // CloseDialog on the stream shows the click has been handled, so the preference below has
        // been written.
        runUntil { events.value == MainEvent.CloseDialog }
        // The default false makes the assertion fail if nothing was stored under tracking_enabled.
        assertTrue(app.getSharedPreferences("tracking", 0).getBoolean("tracking_enabled", false))
        events.value = MainEvent.ShowReminderUpdate(3, 5)
        // With arguments (3, 5), the message reads that 3 of 5 reminders were taken over: the
        // first argument is the count taken over, the second the total.
        shownDialog("Von 5 Erinnerungen wurden 3 übernommen.")
        events.value = MainEvent.ShowSecuritySetup
        shownDialog(app.getString(R.string.security_setup_prompt))
        events.value = MainEvent.ShowChangePharmacyConfirm("02582 99170")
        runUntil { true }
        // The change-pharmacy event leads here to NoSubscriptionDialog, a fragment rather than an
        // AlertDialog, so it is looked for in the fragment manager.
        assertTrue(activity.supportFragmentManager.fragments.any { it is NoSubscriptionDialog })
    }
}

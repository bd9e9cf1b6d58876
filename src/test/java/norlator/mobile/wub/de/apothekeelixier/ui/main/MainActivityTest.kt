package norlator.mobile.wub.de.apothekeelixier.ui.main

import android.view.Gravity
import norlator.mobile.wub.de.apothekeelixier.StandInServer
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
        layout.openDrawer(Gravity.START, false)
        activity.onBackPressed()
        // the drawer slides shut (Robolectric draws no frames: the slide is moved on by hand)
        MainScreen.waitFor { layout.computeScroll(); !layout.isDrawerOpen(Gravity.START) }
        assertFalse(layout.isDrawerOpen(Gravity.START) || activity.isFinishing)
    }
}

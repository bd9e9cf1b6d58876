/*
 * Robolectric tests start MainActivity through MainScreen.start and find home screen widgets by
 * their WidgetKind tag inside uiHomeScreenMainLayout. They then wait with runUntil for images,
 * texts or badges loaded from the server that the StandInServer rule runs. The helpers widget,
 * imageShown and badgeShowing narrow the search step by step. Each returns null until a view
 * exists and is in the expected state, and that null is what runUntil waits on. Before the start,
 * tests set up what they need: location permission and a last known position, another customer
 * number, issues already marked shown in IssueDatabase, a tablet qualifier, or the onboarding
 * flag.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import android.Manifest
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.IssueDatabase
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.KnowledgeFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenFragmentTest {

    /**
     * JUnit runs the StandInServer rule around each test, so the data the widgets load comes from
     * it.
     */
    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Null while the layout is not inflated or no child carries the kind as its tag, so callers
     * can wait on it.
     */
    private fun widget(activity: MainActivity, kind: WidgetKind): View? =
        activity.findViewById<ViewGroup>(R.id.uiHomeScreenMainLayout)?.findViewWithTag(kind)

    /**
     * takeIf keeps the result null while the frame exists but has no drawable yet, so waiting on
     * it waits for the loaded image.
     */
    private fun imageShown(activity: MainActivity, kind: WidgetKind): ImageView? =
        widget(activity, kind)?.findViewById<ImageView>(R.id.hs_function_frame)?.takeIf { it.drawable != null }

    @Test
    fun showsTheStylesWidgetsTheNearestEmergencyPharmacyAndTheMasterWidgetAndAButtonOpensItsFeature() {
        // The emergency widget needs a location: coarse permission, an enabled network provider
        // and a last known position are set before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.92; longitude = 7.85 })
        val activity = MainScreen.start().get()

        // The knowledge button's image view is kept because the test clicks it at the end.
        val knowledge = runUntil { imageShown(activity, WidgetKind.KNOWLEDGE) }
        runUntil { shownTexts(activity.window.decorView).containsAll(listOf("Sertürner-Apotheke", "Voltaren Schmerzgel forte", "Grippewelle: Jetzt noch impfen lassen")) }
        // Waits for the emergency widget's body text, which is filled using the position set
        // above.
        runUntil { widget(activity, WidgetKind.EMERGENCY)?.findViewById<TextView>(R.id.hs_widget_body_text)?.text?.contains("Apotheke") }

        knowledge.performClick()
        // Passes once any fragment of the activity is a KnowledgeFragment2.
        runUntil { activity.supportFragmentManager.fragments.any { it is KnowledgeFragment2 } }
    }

    @Test
    fun aButtonOfAFeatureThePharmacyHasOffSaysItIsNotAvailable() {
        // With this customer number the special-offers feature is off; its button still shows an
        // image, but a click only raises the feature_not_available toast.
        val activity = MainScreen.start(customerNumber = "4127730").get()
        runUntil { imageShown(activity, WidgetKind.SPECIAL_OFFERS) }.performClick()
        assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast())
    }

    /** The kiosk button's badge where it shows its count. */
    private fun badgeShowing(activity: MainActivity, count: String): TextView? =
        widget(activity, WidgetKind.NORLATOR)?.findViewById<TextView>(R.id.badge_text)?.takeIf { it.isShown && it.text == count }

    @Test
    fun theKioskButtonCountsTheNewIssuesEachTimeTheHomeScreenShows() {
        val activity = MainScreen.start().get()
        // the stand-in serves two issues, both new
        val first = runUntil { badgeShowing(activity, "2") }
        // as the drawer's "Startseite" shows it again, the issues now counted from the kept list
        activity.navigationDrawer.drawer!!.setSelection(AppNavigation.HOMESCREEN.id.toLong(), true)
        // The identity check !== first passes only for a new badge view, which shows the home
        // screen was built and counted again rather than reused.
        runUntil { badgeShowing(activity, "2")?.takeIf { it !== first } }
    }

    @Test
    fun withEveryIssueShownTheKioskButtonShowsNoBadge() {
        // Both issue ids are stored as shown before the start, so none counts as new.
        IssueDatabase(app).use { db -> listOf("2026-12b01", "2026-12a01").forEach { db.issueDescriptors.create(IssueDescriptor(issueId = it).apply { setShown() }) } }
        val activity = MainScreen.start().get()
        // single() fails unless exactly one HomeScreenFragment is attached.
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeScreenFragment>().single()
        // Gets the same HomeScreenViewModel the fragment uses, with the fragment as owner and its
        // vmFactory, and waits for badgeCount to reach 0L.
        runUntil { ViewModelProvider(home, home.vmFactory)[HomeScreenViewModel::class.java].badgeCount.value == 0L }
        val kiosk = widget(activity, WidgetKind.NORLATOR)!!
        // With a count of zero, neither the badge frame nor its text may be both visible and
        // carrying a background.
        assert(listOf(R.id.hs_badge_frame, R.id.badge_text).map { kiosk.findViewById<View>(it) }.none { it.isShown && it.background != null })
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun aTabletShowsTheTabletLayoutWithItsFramesScaledFromTheDesignWidth() {
        val activity = MainScreen.start().get()
        // Waits until the pharmacy widget shows its image before positions and sizes are read.
        runUntil { imageShown(activity, WidgetKind.PHARMACY) }
        val button = widget(activity, WidgetKind.PREORDER)!!
        // the frame 636, 110, 746, 220 of the 768 units wide design
        val scale = DimensionUtils.scaleFactor()
        // The scale factor must equal the layout width divided by the 768 design units, within
        // 0.01; for example, a 1024 wide layout gives 1024 / 768 ≈ 1.333.
        assertEquals(activity.findViewById<View>(R.id.uiHomeScreenMainLayout).width / 768f, scale, 0.01f)
        // At a scale of 1.333, x ≈ 848 and y ≈ 147, within one pixel; the width 110 × 1.333 =
        // 146.7 is cut to 146 by toInt.
        assertEquals(636 * scale, button.x, 1f)
        assertEquals(110 * scale, button.y, 1f)
        assertEquals((110 * scale).toInt(), button.layoutParams.width)
    }

    @Test
    fun theFirstStartBringsThePharmacysColourToTheMainScreen() {
        // The block passed to launch marks onboarding completed on the StartActivity, and the test
        // then waits for the activity it starts next.
        val start = launch(StartActivity::class.java) { it.onboardingManager.markOnboardingCompleted() }
        val intent = runUntil { shadowOf(start).nextStartedActivity }
        // That started intent is launched as MainActivity, so whatever the start screen passed on
        // reaches the main screen.
        val main = launch(MainActivity::class.java, intent)
        // The themer's primary colour must equal the pharmacy colour given here as RGB.
        assertEquals(Color.rgb(0, 122, 94), main.themer.getPrimaryColor())
    }
}

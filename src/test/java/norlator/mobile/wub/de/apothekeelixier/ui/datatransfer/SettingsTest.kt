/*
 * Checks the settings area of the main screen under Robolectric. Each navigation entry must place
 * its page inside the settings host, and feedback must start an e-mail intent. On a landscape
 * tablet configuration the host's option list and contact buttons must follow the chosen pharmacy.
 * Further tests save and reopen the user data form and read the developer page's reminder text.
 * Pages are found through the host fragment's child manager, and mail addresses through the intent
 * wrapped in the started chooser, so the helpers share these lookups.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.about.AboutFragment
import norlator.mobile.wub.de.apothekeelixier.ui.developer.DeveloperFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.storeMorningReminder
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalFragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.tracking.TrackingFragment
import norlator.mobile.wub.de.apothekeelixier.ui.userdata.UserDataFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fails the test if navigation is refused; cachedPharmacy is forced non-null, so the main
     * screen must already hold a pharmacy when this is called.
     */
    private fun MainActivity.open(navigation: AppNavigation) =
        assertTrue(navigationHelper.navigateTo(navigation, pharmacyManager.cachedPharmacy!!))

    /** The page that the settings show once it is of [type]. */
    private fun MainActivity.page(type: Class<out Fragment>): Fragment = runUntil {
        (supportFragmentManager.findFragmentById(R.id.mainViewFragmentsContainer) as? MasterSettingsFragment)
            ?.childFragmentManager?.findFragmentById(R.id.main_fragment_container)?.takeIf { it.javaClass == type }
    }

    /**
     * The started activity is read as a chooser whose EXTRA_INTENT holds the mail intent;
     * EXTRA_EMAIL must carry exactly one address, otherwise single throws.
     */
    private fun mailTo(activity: MainActivity): String =
        runUntil { shadowOf(activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()

    @Test
    fun eachSettingsEntryOpensItsPageAndFeedbackWritesAnEmail() {
        val activity = MainScreen.start().get()
        // All entries are opened in turn on the same activity, and page waits for each fragment
        // before the next entry is tried.
        mapOf(
            AppNavigation.SETTINGS to UserDataFragment::class.java,
            AppNavigation.SETTINGS_DATA_SAVE to ExportSettingsFragment::class.java,
            AppNavigation.SETTINGS_PIN to SecuritySettingsFragment::class.java,
            AppNavigation.SETTINGS_DATA_USAGE to TrackingFragment::class.java,
            AppNavigation.IMPRINT to LegalFragment::class.java,
            AppNavigation.ABOUT to AboutFragment::class.java,
            AppNavigation.DEVELOPER to DeveloperFragment::class.java
        ).forEach { (navigation, type) ->
            activity.open(navigation)
            activity.page(type)
        }
        // Feedback opens no page; only the mail intent it starts is checked.
        activity.open(AppNavigation.SETTINGS_FEEDBACK)
        assertEquals(app.getString(R.string.settings_feedback_address), mailTo(activity))
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun onATabletTheHubListsWhatThePharmacyAllowsAndItsButtonsCallAndWrite() {
        // Set before the activity starts, so the hub already sees a phone when it lays out its
        // contact buttons.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val activity = MainScreen.start().get()
        activity.open(AppNavigation.SETTINGS)
        activity.page(UserDataFragment::class.java)
        // With these qualifiers the hub is a fragment of the activity itself; single fails if
        // there is none or more than one.
        val hub = activity.supportFragmentManager.fragments.filterIsInstance<MasterSettingsFragment>().single().requireView()
        // An empty list keeps the block returning null, so the texts are read only once rows are
        // shown.
        val options = runUntil { shownTexts(hub.findViewById(R.id.recycler_view)).takeIf { it.isNotEmpty() } }
        assertTrue(app.getString(R.string.settings_tracking) in options)
        assertFalse(app.getString(R.string.pharmacy_change_title) in options)
        // the pharmacy has e-mail on and the device a phone: one button each
        runUntil { !hub.findViewById<View>(R.id.contact_button).isShown }
        hub.findViewById<View>(R.id.contact_button_phone).performClick()
        assertEquals("tel:02582 99170", shadowOf(activity).nextStartedActivity.dataString)
        hub.findViewById<View>(R.id.contact_button_email).performClick()
        assertEquals("info@sertuerner-apotheke-everswinkel.de", mailTo(activity))
        // The index of the imprint label among the shown texts is used as the child index, so this
        // assumes one text per row and every row laid out.
        options.indexOf(app.getString(R.string.settings_imprint)).let { hub.findViewById<ViewGroup>(R.id.recycler_view).getChildAt(it).performClick() }
        activity.page(LegalFragment::class.java)

        // a pharmacy without tracking has no data-usage page
        activity.pharmacyManager.selectPharmacy("4127730")
        val other = MainScreen.start(customerNumber = "4127730").get()
        other.open(AppNavigation.SETTINGS)
        // singleOrNull keeps the wait going while the hub or its view is not there yet.
        val list = runUntil { other.supportFragmentManager.fragments.filterIsInstance<MasterSettingsFragment>().singleOrNull()?.view?.findViewById<View>(R.id.recycler_view) }
        assertFalse(app.getString(R.string.settings_tracking) in runUntil { shownTexts(list).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun myDataKeepsTheSavedNameAndChecksTheFields() {
        // Stored with commit before the form opens, so the form must prefill the e-mail from these
        // preferences.
        app.getSharedPreferences("user", 0).edit().putString("email", "anna@example.de").commit()
        // Each call shows a new fragment, which lets the second half check that the saved name is
        // loaded again.
        fun form() = showOnMainScreen(UserDataFragment()).requireView()
        fun View.field(id: Int) = findViewById<View>(id).findViewById<EditText>(R.id.uiLimitedEditText)
        var view = form()
        runUntil { view.field(R.id.uiUserEmailInput).text.toString() == "anna@example.de" }
        view.field(R.id.uiUserNameInput).setText("Anna Berg")
        // Letters as a phone number must keep save disabled even with a name filled in.
        view.field(R.id.uiUserPhoneInput).setText("abc")
        assertFalse(view.findViewById<View>(R.id.uiUserDataSave).isEnabled)
        view.field(R.id.uiUserPhoneInput).setText("0171 2345678")
        view.findViewById<View>(R.id.uiUserDataSave).performClick()
        // The wait ends once the phone key in the user preferences holds the new number.
        runUntil { app.getSharedPreferences("user", 0).getString("phone", null) == "0171 2345678" }

        view = form()
        runUntil { view.field(R.id.uiUserNameInput).text.toString() == "Anna Berg" }
    }

    @Test
    fun theDeveloperPageShowsTheRemindersCalendarText() {
        // One morning reminder with a dose of 1.0 is stored, so the developer list shows a header
        // and exactly one entry.
        storeMorningReminder(app, "Vitamin D", 1.0)
        val view = showOnMainScreen(DeveloperFragment()).requireView()
        val texts = runUntil { shownTexts(view).takeIf { it.size == 2 } }
        assertEquals("Reminders", texts[0])
        assertTrue(texts[1], texts[1].contains("1.0 Tabletten"))
        // Child 1 is the reminder row; clicking it starts a chooser whose wrapped intent carries
        // the same text as EXTRA_TEXT.
        view.findViewById<ViewGroup>(R.id.uiDeveloperList).getChildAt(1).performClick()
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(texts[1], shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}

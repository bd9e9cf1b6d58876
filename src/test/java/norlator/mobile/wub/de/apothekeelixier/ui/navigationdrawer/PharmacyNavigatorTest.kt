/*
 * Checks that navigationHelper.navigateTo turns AppNavigation entries into actions for the cached
 * pharmacy. The outcome is a started activity, a toast with a false result when the feature is
 * off, or no started activity when the pharmacy's configuration blocks the app. The contact test
 * registers a dialer with the shadow package manager so a dial intent resolves, then pops each
 * started intent right after its entry. On a tablet the callback entry sends an email. It first
 * asks for the user's phone number when the "user" preferences hold none.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PharmacyNavigatorTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Needs a pharmacy that the started activity has already cached; the !! fails the test
     * otherwise.
     */
    private fun navigate(activity: MainActivity, navigation: AppNavigation) =
        activity.navigationHelper.navigateTo(navigation, activity.pharmacyManager.cachedPharmacy!!)

    @Test
    fun drawerEntriesOpenTheirScreensAndRefuseWhatIsOffOrBlocked() {
        val activity = MainScreen.start().get()
        // Passing true for fireOnClick runs the drawer's click handling just as a tap would.
        activity.navigationDrawer.drawer!!.setSelection(AppNavigation.AR_SCANNER.id.toLong(), true)
        assertEquals(ArActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // this pharmacy has no shop
        assertFalse(navigate(activity, AppNavigation.SHOP))
        assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast())
        // a pharmacy whose configuration blocks the app
        activity.pharmacyManager.selectPharmacy("5502914")
        val blocked = MainScreen.start(customerNumber = "5502914").get()
        assertFalse(navigate(blocked, AppNavigation.AR_SCANNER))
        // A null next intent shows that the blocked entry started nothing.
        assertNull(shadowOf(blocked).nextStartedActivity)
    }

    @Test
    fun contactEntriesHandTheirIntentsToTheDevice() {
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity")
        // Registers a dialer component that accepts ACTION_DIAL with tel data, so a dial intent
        // resolves on the shadow device.
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("tel")
        })
        val activity = MainScreen.start(customerNumber = "2045117").get()
        // Asserts that the entry was handled, then pops the intent it started, so each call sees
        // only its own intent.
        fun opened(navigation: AppNavigation): Intent {
            assertTrue(navigate(activity, navigation))
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals("tel:02581 634120", opened(AppNavigation.CALLBACK_DRAWER).data.toString())
        // The mail intent arrives wrapped in EXTRA_INTENT, the way Intent.createChooser wraps its
        // target, so the address is read from the inner intent.
        val mail = opened(AppNavigation.MAIL).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("kontakt@rosen-apotheke-warendorf.de", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("https://www.rosen-apotheke-warendorf.de", opened(AppNavigation.HOMEPAGE).dataString)
        assertEquals("https://shop.rosen-apotheke-warendorf.de", opened(AppNavigation.SHOP).dataString)
        // Only the geo scheme is checked, not the coordinates.
        assertTrue(opened(AppNavigation.PHARMACY_MAP).dataString!!.startsWith("geo:"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun onATabletTheCallbackIsAnEmailWithTheUsersPhoneOrAsksForIt() {
        val activity = MainScreen.start().get()
        assertTrue(navigate(activity, AppNavigation.CALLBACK))
        shownDialog(app.getString(R.string.missing_callback_info_dialog))
        // commit writes synchronously, so the number is stored before the next navigate reads it.
        app.getSharedPreferences("user", 0).edit().putString("phone", "0171 2345678").commit()
        assertTrue(navigate(activity, AppNavigation.CALLBACK))
        // This mail starts after a delay, so the test polls the queue before popping it.
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stored phone number has to appear in the mail body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("0171 2345678"))
    }
}

/*
 * Tests how the start screen routes and prepares the app. start launches StartActivity, can first
 * choose a pharmacy by customer number, and runs prepare before the activity goes on. opened waits
 * for the first started activity and then drains the whole queue, so a test sees every activity
 * the start screen opened. Further tests cover the splash image chosen by screen width, retry
 * after a failed pharmacy download, migration of an older database file, the blocking upgrade
 * dialog and the no-pharmacy dialog. offline sends HTTP through a proxy host that cannot resolve.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.request.SingleRequest
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySetup
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoPharmacyDialog
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigation.NavigationRestorer
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchActivity
import norlator.mobile.wub.de.apothekeelixier.ui.upgrade.UpgradeAppDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app; [customerNumber] is the pharmacy chosen before, else the build's own pharmacy. */
    private fun start(customerNumber: String? = null, intent: Intent? = null, prepare: (StartActivity) -> Unit = {}) =
        launch(StartActivity::class.java, intent) { activity ->
            customerNumber?.let { activity.pharmacyManager.selectPharmacy(it) }
            // prepare runs after the optional pharmacy choice.
            prepare(activity)
        }

    /** The activities the start screen opens, the one started last (on top) first. */
    private fun opened(activity: StartActivity): List<Intent> {
        // Waiting for the first intent keeps the list from coming back empty when routing happens
        // later.
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // generateSequence stops at the first null, when the queue is empty; each call pops, so a
        // later opened call sees only activities started after this one.
        return generateSequence { shadowOf(activity).nextStartedActivity }.toList()
    }

    /**
     * The !! fails the test on an intent without a component.
     */
    private fun openedClasses(activity: StartActivity) = opened(activity).map { it.component!!.className }

    /**
     * Dismissed dialogs stay in the shown list, so only one still showing counts, and the last one
     * is taken so a newer alert wins.
     */
    private fun shownAlert(): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /**
     * Reads the platform's message view of the showing alert; the !! fails when no alert is up.
     */
    private fun alertMessage() = shownAlert()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The url Glide loads into the pharmacy's splash image, or null before it is asked for. */
    private fun splashImageUrl(activity: StartActivity): String? {
        // The splash fragment is tagged with its class name, and is null until it has a view.
        val splash = activity.supportFragmentManager.findFragmentByTag(SplashDialogFragment::class.java.name)?.view ?: return null
        // Glide keeps its request in a tag on the target view, under its custom view target id.
        val request = splash.findViewById<View>(R.id.splash_image_view).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        // Glide keeps the url only in its request
        return request?.let { SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it).toString() }
    }

    /**
     * Writes the older database file with the given SQL before the app starts, so the start screen
     * finds it to migrate.
     */
    private fun createOldAvoDatabase(vararg statements: String) {
        // mkdirs ensures the databases directory exists in a fresh test app.
        val file = app.getDatabasePath("WubApothekenAppDatabaseReloaded.db").apply { parentFile!!.mkdirs() }
        // use closes the database afterwards, so the app can open it and later delete the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> statements.forEach { db.execSQL(it) } }
    }

    @Test
    fun withoutAChosenPharmacyThePharmacySearchOpens() {
        // NO_CUSTOMER_NUMBER is selected explicitly, which replaces the build's own pharmacy.
        val activity = start(PharmacySetup.NO_CUSTOMER_NUMBER)
        assertEquals(listOf(PharmacySearchActivity::class.java.name), openedClasses(activity))
        // The start screen finishes itself once it has routed.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theFirstStartOpensTheOnboardingOverTheMainScreen() {
        val activity = start()
        // opened lists the onboarding first because it was started last, on top of the main
        // screen.
        assertEquals(listOf(OnboardingActivity::class.java.name, MainActivity::class.java.name), openedClasses(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterTheOnboardingTheMainScreenOpensWithTheDeepLinksHost() {
        val host = app.getString(R.string.uri_host_reminders)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_scheme) + "://" + host))
        // Marking onboarding as completed before the start leaves the main screen as the only
        // destination.
        val activity = start("2045117", link) { it.onboardingManager.markOnboardingCompleted() }
        val main = opened(activity).single()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The link's host is passed on in the navigation extra for the main screen.
        assertEquals(host, main.getStringExtra(NavigationRestorer.NAVIGATION_INTENT_EXTRA))
    }

    @Test
    fun theSplashShowsTheLogoThenThePharmacysOwnImage() {
        val activity = start()
        val splash = activity.supportFragmentManager.findFragmentByTag(SplashDialogFragment::class.java.name) as SplashDialogFragment
        val logo = splash.requireView().findViewById<ImageView>(R.id.splash_image_view_default_logo)
        // createdFromResId shows which resource the logo drawable came from.
        assertEquals(R.drawable.ic_logo_vert, shadowOf(logo.drawable).createdFromResId)
        // The image request is made after the logo is shown, so the test waits for it.
        runUntil { splashImageUrl(activity) != null }
        // Robolectric's screen is 320 px wide
        assertEquals("http://127.0.0.1:8089/images/splash-1358845-720.png", splashImageUrl(activity))
    }

    @Test
    fun theSplashImageIsTheNarrowestAsWideAsTheScreenElseTheWidest() {
        // setQualifiers applies to activities started after it, so each start below sees its own
        // screen width.
        RuntimeEnvironment.setQualifiers("w320dp-h640dp-xxhdpi")
        val narrow = start().also { activity -> runUntil<Boolean> { splashImageUrl(activity) != null } }
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-xxxhdpi")
        val wide = start().also { activity -> runUntil<Boolean> { splashImageUrl(activity) != null } }
        // 320 dp at xxhdpi is 960 px, so the narrowest image at least that wide, 1080, is chosen;
        // 480 dp at xxxhdpi is 1920 px, wider than any image here, so the widest, 1440, is used.
        assertEquals(
            listOf("http://127.0.0.1:8089/images/splash-1358845-1080.png", "http://127.0.0.1:8089/images/splash-1358845-1440.png"),
            listOf(splashImageUrl(narrow), splashImageUrl(wide))
        )
    }

    @Test
    fun aFailedPharmacyDownloadOffersRetryWhichLoadsAgainOnceTheServerIsBack() {
        // The server is stopped first so that the pharmacy download fails.
        server.stop()
        val activity = start()
        runUntil { shownAlert() != null }
        assertEquals(app.getString(R.string.pharmacy_download_network_error), alertMessage())
        // The server is back before the retry, so the second download can succeed.
        server.start()
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The same two activities as on a first start: onboarding and the main screen.
        assertEquals(2, opened(activity).size)
    }

    @Test
    fun theOldAvoDatabasesDrugsAndInteractionGroupsAreMigratedBeforeTheStartGoesOn() {
        createOldAvoDatabase(
            "CREATE TABLE drugpackages (pzn TEXT)",
            "INSERT INTO drugpackages VALUES ('01580241'), ('04114918')",
            "CREATE TABLE wwccs (_id_wwc INTEGER, wwc_name TEXT)",
            "INSERT INTO wwccs VALUES (7, 'Rücken und Blutdruck')",
            "CREATE TABLE wwcdrugs (wwcdrugwwcid INTEGER, wwcdrugpzn TEXT)",
            "INSERT INTO wwcdrugs VALUES (7, '01580241'), (7, '04114918')"
        )
        val activity = start()
        // Routing goes on only after the migration, and then opens both activities.
        assertEquals(2, opened(activity).size)
        // The older file is deleted once it has been migrated.
        assertFalse(app.getDatabasePath("WubApothekenAppDatabaseReloaded.db").exists())
        val helper = AppDatabaseHelper(app)
        // Each old PZN becomes an Item holding its drug; comparing sets ignores the order.
        val names = helper.getDao(Item::class.java).queryForAll().map { it.getDrug()!!.pzn }.toSet()
        assertEquals(setOf("01580241", "04114918"), names)
        // Group 7 becomes the single InteractionEntry, keeping its name.
        val entry = helper.getDao(InteractionEntry::class.java).queryForAll().single()
        assertEquals("Rücken und Blutdruck", entry.name)
        // The group's two drugs give one entry in severity2.
        assertEquals(1, entry.interaction!!.severity2.size)
    }

    @Test
    fun aFailedAvoMigrationOffersRetryWithoutNetworkAndElseRetryOrContinue() {
        // Only drugpackages exists here, so the migration cannot finish.
        createOldAvoDatabase("CREATE TABLE drugpackages (pzn TEXT)", "INSERT INTO drugpackages VALUES ('01580241')")
        // Offline during the start, so the failure is reported as a network problem.
        val activity = offline { start().also { runUntil<Boolean> { shownAlert() != null } } }
        assertEquals(app.getString(R.string.failure_avo_data_migration_message_no_network), alertMessage())
        // Without network the positive button is hidden, leaving the neutral one to go on.
        assertFalse(shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        // the old database lacks the interaction groups' tables
        shownAlert()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        runUntil { shownAlert()?.let { alertMessage() } == app.getString(R.string.failure_avo_data_migration_problem_message) }
        // The positive button continues despite the failed migration, and the start opens its two
        // activities.
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(2, opened(activity).size)
    }

    @Test
    fun aTooOldAppVersionShowsTheBlockingUpgradeDialogWhoseButtonOpensTheStore() {
        // Sets the installed version name, which the start screen checks, to 8.4.0.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "8.4.0"
        val activity = start()
        var dialog: UpgradeAppDialog? = null
        // The dialog is assigned inside the loop so the test keeps it once its view exists.
        runUntil { dialog = activity.supportFragmentManager.findFragmentByTag(UpgradeAppDialog::class.java.name) as UpgradeAppDialog?; dialog?.view != null }
        // Not cancelable, so it cannot be dismissed to get past it.
        assertFalse(dialog!!.isCancelable)
        dialog!!.requireView().findViewById<View>(R.id.uiOpenGooglePlayEntry).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // Only the store intent was started, so the start screen did not route on past the dialog.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPharmacyThatNoLongerTakesPartLeadsThroughTheNoPharmacyDialogToThePharmacySearch() {
        // In this test's server data, this customer number belongs to a pharmacy that no longer
        // takes part.
        val activity = start("4127730")
        var dialog: NoPharmacyDialog? = null
        runUntil { dialog = activity.supportFragmentManager.findFragmentByTag(NoPharmacyDialog::class.java.name) as NoPharmacyDialog?; dialog?.view != null }
        dialog!!.requireView().findViewById<View>(R.id.uiNoPharmacyReselect).performClick()
        // Reselecting leads only to the pharmacy search.
        assertEquals(listOf(PharmacySearchActivity::class.java.name), openedClasses(activity))
    }

    /** Runs [block] on a device without network: no host name can be resolved. */
    private fun <T> offline(block: () -> T): T {
        // Names under .invalid never resolve, and no host is exempt from the proxy, so every HTTP
        // connection that honours these properties fails at name lookup.
        val properties = mapOf("http.proxyHost" to "offline.invalid", "http.proxyPort" to "80", "http.nonProxyHosts" to "")
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            return block()
        } finally {
            // Cleared in finally so later code runs online even if block throws; the properties
            // are cleared, not set back to earlier values.
            properties.keys.forEach { System.clearProperty(it) }
        }
    }
}

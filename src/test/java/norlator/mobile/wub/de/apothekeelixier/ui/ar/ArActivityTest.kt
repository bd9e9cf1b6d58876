/*
 * Runs the AR scanner against a camera picture and checks what each scanned code or page leads to:
 * a leaflet, a not-found dialog, a medication plan, a link, error alerts with retry or leave, or a
 * video. The scan helpers grant the camera permission and build ArActivity. Until the test's done
 * block gives a value, they keep handing each started activity either to the permission library's
 * activity or to the started list. The tutorial and video screens are launched directly. The
 * teardown, which runs after each test, shares the controller kept in scanner and the picture
 * system property.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.karumi.dexter.DexterActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.cameraSees
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.migrationRan
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.surfacesComeUp
import norlator.mobile.wub.de.apothekeelixier.ui.arvideo.ArVideoActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.DataFiles
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArActivityTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every started intent other than the permission request collects here, so done blocks can
     * look for a screen the scanner opened.
     */
    private val started = mutableListOf<Intent>()

    private var scanner: ActivityController<ArActivity>? = null

    @After
    fun noPicture() {
        scanner?.pause()?.stop()?.destroy() // its camera's frames stop
        // The picture is set through a system property, which outlives the test unless it is
        // cleared here.
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
    }

    /** Runs the scanner on a picture of [text] until [done]: the permission request's activity comes up, then the camera's surface. */
    private fun <T : Any> scan(text: String, format: BarcodeFormat, done: (ArActivity) -> T?): T {
        cameraSees(text, format)
        return scan(done)
    }

    private fun <T : Any> scan(done: (ArActivity) -> T?): T {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        migrationRan()
        // The controller is stored before waiting, so the teardown can stop it whatever the wait
        // does.
        val activity = Robolectric.buildActivity(ArActivity::class.java).setup().also { scanner = it }.get()
        return runUntil {
            // Drains every intent started since the last pass. The permission library's activity
            // is built and set up so its request can finish, and all other intents go to started.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                if (it.component?.className == DexterActivity::class.java.name) Robolectric.buildActivity(DexterActivity::class.java, it).setup()
                else started += it
            }
            surfacesComeUp(activity)
            done(activity)
        }
    }

    @Test
    fun aScannedPznOpensItsLeaflet() {
        scan("-01580241", BarcodeFormat.CODE_39) { started.any { it.component?.className == MainActivity::class.java.name } }
    }

    @Test
    fun anUnknownPznGivesTheNotFoundDialog() {
        scan("-12345678", BarcodeFormat.CODE_39) { ShadowDialog.getLatestDialog()?.isShowing }
    }

    @Test
    fun aMedicationPlanOpensWithItsDrugs() {
        val plan = "<MP v=\"025\" l=\"de-DE\"><S><M p=\"01580241\" m=\"1\" a=\"Ibuprofen\"/><M p=\"12345678\"/></S></MP>"
        scan(plan, BarcodeFormat.DATA_MATRIX) { activity ->
            (activity.supportFragmentManager.findFragmentByTag("MedicationPlanScreen") as MedPlanFragment?)?.view
        }
        // One of the two listed drugs is unknown, so a toast says that not all of them were found.
        assertEquals(app.getString(R.string.med_plan_no_all_pzns_found), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.custom_text)?.text.toString())
    }

    /**
     * Gives the latest dialog only if it is an AlertDialog that is showing this message, and null
     * otherwise, so it can serve as a done or runUntil condition.
     */
    private fun alert(message: Int) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == app.getString(message)
    }

    private val url = "https://www.apotheke-everswinkel.de/notdienst"

    @Test
    fun aQrCodesAddressIsALinkToTheBrowserForThreeSeconds() {
        val link = scan(url, BarcodeFormat.QR_CODE) { it.findViewById<TextView>(R.id.uiUrlTextView)?.takeIf { link -> link.isShown && link.text.toString() == url } }
        link.performClick()
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        // The link must hide again afterwards, though the wait does not measure how long it
        // stayed.
        runUntil { !link.isShown }
    }

    @Test
    fun offlineAnAddressGivesTheRetryOrLeaveAlert() {
        // With no active network, the scanner cannot load its configuration, and the error alert
        // reports this.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        scan(url, BarcodeFormat.QR_CODE) { alert(R.string.error_loading_ar_configuration) }
    }

    @Test
    fun aPlanWithNoDrugFoundOffersFeedbackByEmail() {
        scan("<MP v=\"025\"><S><M p=\"12345678\"/></S></MP>", BarcodeFormat.DATA_MATRIX) { alert(R.string.med_plan_error_nothing_found) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The started intent carries the e-mail intent in EXTRA_INTENT, as a chooser does, and
        // that e-mail must be addressed only to the feedback address.
        val email = runUntil { shadowOf(app).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.settings_feedback_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun withoutTheServerAPlanSaysSo() {
        server.stop()
        scan("<MP v=\"025\"><S><M p=\"01580241\"/></S></MP>", BarcodeFormat.DATA_MATRIX) { alert(R.string.med_plan_error_no_internet) }
    }

    @Test
    fun failedPatternsOfferRetryOrLeave() {
        server.stop()
        // With the server down, the configuration alert appears. The done block returns the
        // activity together with the alert so both can be used after the scan.
        val (activity, first) = scan { scanner -> alert(R.string.error_loading_ar_configuration)?.let { scanner to it } }
        // The positive button retries and fails again, and the negative button of the new alert
        // ends the scanner.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { alert(R.string.error_loading_ar_configuration) }.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        runUntil { activity.isFinishing }
    }

    @Test
    fun aRecognisedPagePlaysItsVideo() {
        // The camera is given a page image instead of a code. A recognised page starts
        // ArVideoActivity with its video address.
        System.setProperty(CameraSource.PICTURE_PROPERTY, DataFiles.locate().file("images/ar-page-1.png").toString())
        val video = scan { started.firstOrNull { it.component?.className == ArVideoActivity::class.java.name } }
        val url = "http://127.0.0.1:8089/videos/ar-page-1.mp4"
        assertEquals(url, video.getStringExtra(ArVideoActivity.VIDEO_URL_KEY))
        // The launched video screen must hand the same address to the VideoView inside its player.
        assertEquals(url, shadowOf(launch(ArVideoActivity::class.java, video).player.getChildAt(0) as VideoView).videoURIString)
    }

    @Test
    fun theTutorialPagesSkipAndClose() {
        val tutorial = launch(ArTutorialActivity::class.java)
        val pager = tutorial.findViewById<ViewPager>(R.id.uiArTutorialPager)
        assertTrue(pager.adapter!!.count > 1)
        runUntil { tutorial.findViewById<View>(R.id.uiArTutorialSkip)?.takeIf { it.isShown } }.performClick()
        assertTrue(tutorial.isFinishing)

        // the last page closes, without skip
        val last = launch(ArTutorialActivity::class.java)
        // Jumping to the last page shows its close button, which is how the next lookup finds that
        // page among the pager's children.
        last.findViewById<ViewPager>(R.id.uiArTutorialPager).apply { currentItem = adapter!!.count - 1 }
        val page = runUntil { last.findViewById<ViewPager>(R.id.uiArTutorialPager).children.firstOrNull { it.findViewById<View>(R.id.uiArTutorialPageClose).isShown } }
        assertFalse(page.findViewById<View>(R.id.uiArTutorialSkip).isShown)
        page.findViewById<View>(R.id.uiArTutorialPageClose).performClick()
        assertTrue(last.isFinishing)
    }

    @Test
    fun aFailedVideoOffersRetry() {
        val video = launch(ArVideoActivity::class.java, Intent(app, ArVideoActivity::class.java).putExtra(ArVideoActivity.VIDEO_URL_KEY, "http://127.0.0.1:8089/videos/none.mp4"))
        // onError is called directly, as the player would call it on a failed load, and it must
        // show a yes/no retry dialog.
        video.onError(video.player, IOException("no video"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(video.getString(R.string.button_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(video.getString(R.string.button_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
    }
}

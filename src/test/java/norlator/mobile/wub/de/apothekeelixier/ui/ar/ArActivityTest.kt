package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.karumi.dexter.DexterActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.cameraSees
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.surfacesComeUp
import norlator.mobile.wub.de.apothekeelixier.ui.arvideo.ArVideoActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArActivityTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<Intent>()

    @After
    fun noPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
    }

    /** Runs the scanner on a picture of [text] until [done]: the permission request's activity comes up, then the camera's surface. */
    private fun <T : Any> scan(text: String, format: BarcodeFormat, done: (ArActivity) -> T?): T {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        cameraSees(text, format)
        val activity = launch(ArActivity::class.java)
        return runUntil {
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
    }

    @Test
    fun theTutorialPagesSkipAndClose() {
        val tutorial = launch(ArTutorialActivity::class.java)
        val pager = tutorial.findViewById<ViewPager>(R.id.uiArTutorialPager)
        assertTrue(pager.adapter!!.count > 1)
        runUntil { tutorial.findViewById<View>(R.id.uiArTutorialSkip)?.takeIf { it.isShown } }.performClick()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun aFailedVideoOffersRetry() {
        val video = launch(ArVideoActivity::class.java, Intent(app, ArVideoActivity::class.java).putExtra(ArVideoActivity.VIDEO_URL_KEY, "http://127.0.0.1:8089/videos/none.mp4"))
        video.onError(video.player, IOException("no video"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(video.getString(R.string.button_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(video.getString(R.string.button_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
    }
}

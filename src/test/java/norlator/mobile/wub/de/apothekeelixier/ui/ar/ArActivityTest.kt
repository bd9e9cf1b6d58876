package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.Manifest
import android.content.Intent
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.karumi.dexter.DexterActivity
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.cameraSees
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.surfacesComeUp
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArActivityTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
    }

    /** Runs the scanner on the camera's picture until it opens [screen]: the permission request's activity comes up, then the camera's surface. */
    private fun scanUntilItOpens(screen: Class<*>) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch(ArActivity::class.java)
        val started = mutableListOf<Intent>()
        runUntil {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                if (it.component?.className == DexterActivity::class.java.name) Robolectric.buildActivity(DexterActivity::class.java, it).setup()
                else started += it
            }
            surfacesComeUp(activity)
            started.any { it.component?.className == screen.name }
        }
    }

    @Test
    fun aScannedPznOpensItsLeaflet() {
        cameraSees("-01580241", BarcodeFormat.CODE_39)
        scanUntilItOpens(MainActivity::class.java)
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.Manifest
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArActivityTest {

    @get:Rule
    val server = StandInServer()

    @After
    fun noPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
    }

    @Test
    fun aScannedPznOpensItsLeaflet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        cameraSees("-01580241", BarcodeFormat.CODE_39)
        val activity = launch(ArActivity::class.java)
        runUntil {
            surfacesComeUp(activity)
            generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name }
        }
    }
}

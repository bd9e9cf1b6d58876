package norlator.mobile.wub.de.apothekeelixier.ui.barcode

import android.app.Activity
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import norlator.mobile.wub.de.apothekeelixier.cameraSees
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.surfacesComeUp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeActivityTest {

    @After
    fun noPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
    }

    @Test
    fun aScannedPznGoesBackToTheSearch() {
        cameraSees("-01580241", BarcodeFormat.CODE_39)
        val controller = Robolectric.buildActivity(BarcodeActivity::class.java).setup()
        val activity = controller.get()
        runUntil { surfacesComeUp(activity); activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("-01580241", shadowOf(activity).resultIntent.getStringExtra("PZN_SCAN_RESULT"))
        controller.pause().stop().destroy() // its camera's frames stop
    }
}

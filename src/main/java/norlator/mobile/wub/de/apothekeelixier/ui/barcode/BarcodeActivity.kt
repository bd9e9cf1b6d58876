/*
 * Scans a CODE_39 barcode with the back camera using Google Mobile Vision and returns its raw
 * value as the "PZN_SCAN_RESULT" extra with RESULT_OK. onCreate builds the detector and attaches a
 * BarcodeProcessor that passes hits to detect(). Each onResume builds a new CameraSource sized to
 * the screen and starts it in the preview. onPause stops the preview, and onDestroy releases both
 * the source and the detector. Callers start the scan with launch() and get the result back under
 * their request code.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.utils.CameraConfigUtil
import java.io.IOException
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_barcode.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class BarcodeActivity : BaseActivity(R.layout.activity_barcode), DetectionListener<Barcode> {

    /**
     * Stores BaseActivity's force-orientation flag, which the two overrides below read and write.
     */
    private var scanning: Boolean = false

    private var cameraSource: CameraSource? = null

    lateinit var mBarcodeDetector: BarcodeDetector

    @Inject
    lateinit var cameraUtil: CameraConfigUtil

    override fun isForceOrientation(): Boolean = scanning

    override fun setForceOrientation(forceOrientation: Boolean) {
        scanning = forceOrientation
    }

    override fun configureOrientation() {
        setInCorrectOrientation(true)
    }

    /**
     * Takes the display size and subtracts the navigation bar height, from the width on phones and
     * from the height on tablets. For example, a phone reporting 1920×1080 with a 126 px bar gives
     * 1794×1080. If the dimension resource is missing, getIdentifier returns 0 and nothing is
     * subtracted.
     */
    private fun computeCameraSize(): CameraConfigUtil.CameraSizes {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeight = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0

        val maxWidth = dm.widthPixels.toFloat() - (if (isTablet()) 0 else navigationBarHeight)
        val maxHeight = dm.heightPixels.toFloat() - (if (isTablet()) navigationBarHeight else 0)

        return cameraUtil.calculateSizes(maxWidth, maxHeight)
    }

    private fun startCamera() {
        try {
            // cameraSource was assigned just before this call in onResume.
            uiPreview.start(cameraSource!!, uiOverlay)
        } catch (ioe: IOException) {
            AppLog.e(this, "Unable to start camera source.", ioe)
            // After a failed start the source is released and cleared, so onDestroy does not
            // release it twice.
            cameraSource!!.release()
            cameraSource = null
        }
    }

    override fun detect(detectionItem: Barcode) {
        val code = detectionItem.rawValue
        // Detections with a null raw value are ignored and scanning goes on; the first non-null
        // value ends the activity.
        if (code != null) {
            val result = Intent()
            result.putExtra("PZN_SCAN_RESULT", code)
            setResult(Activity.RESULT_OK, result)

            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FragmentHelper.applyTransition(this)

        // Only CODE_39 barcodes are detected.
        mBarcodeDetector = BarcodeDetector.Builder(applicationContext)
                .setBarcodeFormats(Barcode.CODE_39)
                .build()

        val barcodeFactory = BarcodeProcessor(uiOverlay, this)
        mBarcodeDetector.setProcessor(MultiProcessor.Builder(barcodeFactory).build())

        // Returns false while the native detector files are not yet available. Here it is only
        // logged, and nothing is detected until they arrive.
        if (!mBarcodeDetector.isOperational) {
            AppLog.w(this, "Detector dependencies are not yet available.")
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the preview is stopped; the source is released and rebuilt in the next onResume.
        uiPreview.stop()
    }

    override fun onResume() {
        super.onResume()

        // The setup is posted to the main looper, so it runs after onResume has returned.
        Handler().post {
            // A source left from an earlier resume goes through release() before a fresh one replaces
            // it.
            cameraSource?.release()

            val cameraSizes = computeCameraSize()
            cameraSource = CameraSource.Builder(applicationContext, mBarcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(cameraSizes.width, cameraSizes.height)
                    .setRequestedFps(25.0f)
                    .build()

            startCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // cameraSource is null if no resume ever ran or if startCamera failed.
        cameraSource?.release()
        mBarcodeDetector.release()
    }

    override fun finish() {
        super.finish()

        FragmentHelper.applyTransition(this)
    }

    companion object {

        fun launch(activity: Activity, requestCode: Int) {
            // The scanned code comes back to the caller in onActivityResult under this
            // requestCode.
            activity.startActivityForResult(Intent(activity, BarcodeActivity::class.java), requestCode)
        }
    }
}

/*
 * Runs a camera scanning screen that feeds each preview frame into a Google Mobile Vision
 * MultiDetector combining a barcode detector with an ArTracker. Decoded barcodes are routed by
 * format to ArViewModel (drug numbers, web URLs, Data Matrix content), while tracked items open a
 * video screen. The view model answers through LiveData that this activity observes to show
 * dialogs, a URL label, toasts or navigation. On resume, camera permission is requested and a
 * grant starts the camera; pause stops the preview and dismisses the open dialogs, and destroy
 * releases the camera.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiDetector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.NotFoundDialog
import norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking.ArTracker
import norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking.ArVideoItem
import norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking.DetectionItem
import norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking.GraphicTracker
import norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking.ItemDetector
import norlator.mobile.wub.de.apothekeelixier.ui.ar.viewmodels.ArViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.ar.viewmodels.UrlEvent
import norlator.mobile.wub.de.apothekeelixier.ui.arvideo.ArVideoActivity
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.BarcodeProcessor
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.DetectionListener
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.UrlOpener
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import norlator.mobile.wub.de.apothekeelixier.utils.CameraConfigUtil
import norlator.mobile.wub.de.apothekeelixier.utils.NetworkUtils
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionCallback
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper
import norlator.mobile.wub.de.apothekeelixier.utils.PznValidator
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.io.IOException

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.ar_activity2.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * The camera is started only from the permission callback, and every detector, processor and
 * camera object below is created lazily on first use.
 */
class ArActivity : BaseActivity(R.layout.ar_activity2) {

    @Inject
    lateinit var detector: ItemDetector

    @Inject
    lateinit var pznUtil: PznValidator

    @Inject
    lateinit var cameraUtil: CameraConfigUtil

    @Inject
    lateinit var networkUtils: NetworkUtils

    @Inject
    lateinit var barcodeListener: BarcodeListenerWrapper

    @Inject
    lateinit var modelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var medicationPlanScreen: MedicationPlanScreen

    @Inject
    lateinit var medPlanErrorScreen: ArFeedbackDialog

    /**
     * Forcing this lazy value also forces barcodeDetector, trackerProcessor and overlayProcessor,
     * which read uiOverlay, so it must first be touched after the layout exists; startCamera does
     * that. When the Play services detector is not operational it only logs, and the combined
     * detector is still returned.
     */
    private val visionDetector: MultiDetector by lazy {
        val detectors = MultiDetector.Builder()
            .add(barcodeDetector)
            .add(trackerProcessor)
            .build()
        // Check if GMS detector is available
        if (!barcodeDetector.isOperational) {
            AppLog.w(this, "Detector dependencies are not yet available.")
        }
        detectors
    }

    /**
     * Wraps the injected ItemDetector and hands its results to overlayProcessor.
     */
    private val trackerProcessor: ArTracker by lazy {
        val tracker = ArTracker(detector)
        tracker.setProcessor(overlayProcessor)
        tracker
    }

    /**
     * GraphicTracker is the factory that MultiProcessor asks for a tracker for each detected item;
     * those trackers draw on uiOverlay and report to detectionListener.
     */
    private val overlayProcessor: MultiProcessor<DetectionItem> by lazy {
        val graphicOverlay = uiOverlay
        val graphicFactory = GraphicTracker(graphicOverlay, detectionListener)
        MultiProcessor.Builder(graphicFactory).build()
    }

    /**
     * The three formats are OR-ed into one bit mask, and each matches one branch of the listener
     * built in createBarcodeListener.
     */
    private val barcodeDetector: BarcodeDetector by lazy {
        BarcodeDetector.Builder(applicationContext)
            .setBarcodeFormats(Barcode.QR_CODE or Barcode.DATA_MATRIX or Barcode.CODE_39)
            .build().apply {
                setProcessor(createBarcodeProcessor())
            }
    }

    /**
     * Stays null until the first successful startCamera; later starts reuse the same source.
     */
    private var cameraSource: CameraSource? = null

    /**
     * Starting in a disposed state makes the first dispose() call in disposeAll a no-op;
     * disposeAll does not touch this one.
     */
    private var sourceDisposable: Disposable = Disposables.disposed()

    private var dialogDisposable: Disposable = Disposables.disposed()

    private var errorDisposable: Disposable = Disposables.disposed()

    private var loadingDisposable: Disposable = Disposables.empty()

    /**
     * Once set, onResume stops asking for the camera for the rest of this activity instance.
     */
    private var permissionDenied = false

    /**
     * Because debugMode is a constant false, every detection opens the video screen; the debug
     * branch only writes the URL and a timestamp.
     */
    private val detectionListener = object : DetectionListener<DetectionItem> {
        override fun detect(item: DetectionItem) {
            AppLog.d(this, "Detected magazine $item")
            if (debugMode) {
                val time = System.currentTimeMillis()
                val textView = debugTextView
                textView.text = "${item.item.videoUrl} @ $time"
            } else {
                openArVideo(item.item)
            }
        }
    }

    private lateinit var viewModel: ArViewModel

    private val permissionHandler = PermissionCallback(
        onGranted = { startCamera() },
        onDenied = { permissionDenied = true }
    )

    /**
     * Each read returns a new lambda; onCreate applies it once, and it registers every observer
     * with this activity as lifecycle owner.
     */
    private val createViewModelBinder: (ArViewModel) -> Unit
        get() {
            return {
                lifecycle.addObserver(it)
                it.configErrorMessage.observe(this, Observer {
                    showAlert(it)
                })
                // Other dialogs are dismissed first so the feedback dialog is the only one
                // showing.
                it.errorMessage.observe(this, Observer {
                    disposeAll()
                    errorDisposable = medPlanErrorScreen.showFeedbackDialog(it)
                })
                it.urlEvents.observe(this, Observer { event ->
                    when (event) {
                        is UrlEvent.Hide -> (uiUrlTextView as TextView).setVisible(false)
                        is UrlEvent.Show -> {
                            // Without a network the link is not shown and the view model's config
                            // error path runs instead.
                            if (networkUtils.isNetworkAvailable()) {
                                (uiUrlTextView as TextView).setVisible(true)
                                (uiUrlTextView as TextView).apply {
                                    text = event.url
                                    setOnClickListener { UrlOpener(this@ArActivity, event.url).openUrl() }
                                }
                            } else {
                                viewModel.showConfigError()
                            }
                        }
                    }
                })
                it.leafletFoundEvent.observe(this, Observer {
                    MainActivity.launch(this, getString(AppNavigation.LEAFLET.intentNavigationUri))
                })
                // Reuses loadingDisposable, so a later disposeAll dismisses the not-found dialog.
                it.leafletErrorEvent.observe(this, Observer {
                    disposeAll()
                    loadingDisposable = NotFoundDialog(this).showNotFound()
                })
                it.parsedItems.observe(this, Observer { items ->
                    disposeAll()
                    // Guards against stacking a second plan screen while one is already visible.
                    if (!medicationPlanScreen.isShowing()) {
                        sourceDisposable = medicationPlanScreen.showItems(items)
                    }
                })
                it.itemCount.observe(this, Observer {
                    CustomToast.FACTORY.makeToastFromResource(
                        this,
                        R.string.med_plan_no_all_pzns_found
                    ).show()
                })
            }
        }

    /**
     * Adds the system status bar and navigation bar heights, read from Android's dimen resources,
     * to the toolbar height. A missing resource returns id 0 and counts as zero; for example 72 +
     * 168 + 144 gives an offset of 384 pixels.
     */
    private fun computeContentOffset(): Int {
        // Retrieve status bar height
        var statusBarHeight = 0
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarId)
        }
        // Retrieve navigation bar height if available
        var navigationHeight = 0
        val navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navBarId > 0) {
            navigationHeight = resources.getDimensionPixelSize(navBarId)
        }
        return statusBarHeight + toolbar.height + navigationHeight
    }

    /**
     * Up closes the screen and the tutorial entry opens ArTutorialActivity; any other item falls
     * back to the default handling.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.ar_tutorial -> {
                openTutorial()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * With no container view, no request is made and the camera does not start.
     */
    private fun requestCameraPermission() {
        container?.let {
            val title = getString(R.string.permission_camera)
            PermissionHelper.requestSinglePermission(
                this,
                it,
                Manifest.permission.CAMERA,
                title,
                permissionHandler
            )
        }
    }

    /**
     * Reloads the AR patterns and shows the debug text only in debug mode.
     */
    private fun resetViewModel() {
        viewModel.loadArPatterns()
        debugTextView
            .also {
                it.setVisible(debugMode)
            }
    }

    /**
     * The dialog cannot be cancelled: yes retries loadArPatterns and no leaves the screen. Storing
     * a dismiss action in dialogDisposable lets onPause and later alerts close it.
     */
    private fun showAlert(@StringRes message: Int) {
        disposeAll()
        styledAlertDialog()
            .apply {
                setCancelable(false)
                setMessage(message)
                setPositiveButton(R.string.button_yes) { dialog, _ ->
                    viewModel.loadArPatterns()
                    dialog.dismiss()
                }
                setNegativeButton(R.string.button_no) { dialog, _ ->
                    onBackPressed()
                    dialog.dismiss()
                }
            }.create()
            .also { themer.tintDialogs(it) }
            .also { it.show() }
            .also { dialogDisposable = Disposables.fromAction { it.dismiss() } }
    }

    /**
     * Runs the setup as a later message on the calling thread's looper. The source is built only
     * when none exists, using the back camera, autofocus, 30 fps and a preview size derived from
     * the screen.
     */
    private fun startCamera() {
        Handler().post {
            val size = createCameraParams()
            try {
                cameraSource = cameraSource ?: CameraSource.Builder(applicationContext, visionDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(size.width, size.height)
                    .setRequestedFps(30.0f)
                    .build()
                uiPreview.start(cameraSource!!, uiOverlay)
            } catch (e: IOException) {
                AppLog.e(this, "Unable to start camera source.", e)
                // Releasing the source and clearing it makes the next start build a new one.
                cameraSource!!.release()
                cameraSource = null
            }
        }
    }

    /**
     * Dismisses any loading, feedback or alert dialog.
     */
    private fun disposeAll() {
        loadingDisposable.dispose()
        errorDisposable.dispose()
        dialogDisposable.dispose()
    }

    private fun openTutorial() {
        startActivity(Intent(this, ArTutorialActivity::class.java))
    }

    /**
     * Only the video URL is passed, under ArVideoActivity.VIDEO_URL_KEY.
     */
    private fun openArVideo(item: ArVideoItem) {
        Intent(this, ArVideoActivity::class.java)
            .also {
                it.putExtra(ArVideoActivity.VIDEO_URL_KEY, item.videoUrl)
                startActivity(it)
            }
    }

    /**
     * Uses the full display width and the height minus the bars and toolbar. For example, a 1080
     * by 2280 display with a 384 pixel offset asks cameraUtil for sizes for 1080 by 1896.
     */
    private fun createCameraParams(): CameraConfigUtil.CameraSizes {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels.toFloat()
        val height = dm.heightPixels.toFloat() - computeContentOffset()
        return cameraUtil.calculateSizes(width, height)
    }

    /**
     * Code 39 values have hyphens removed, so 12-34 becomes 1234, and reach navigateToLeaflet only
     * if pznUtil accepts them; blank values are dropped. A QR code is forwarded only when the
     * whole value matches Android's web URL pattern. Data Matrix content is forwarded raw, and any
     * other format is ignored.
     */
    private fun createBarcodeListener(): DetectionListener<Barcode> {
        return object : DetectionListener<Barcode> {
            override fun detect(barcode: Barcode) {
                AppLog.d(this, "Detected barcode $barcode")
                when (barcode.format) {
                    Barcode.CODE_39 -> {
                        val possiblePzn = barcode.rawValue
                        if (possiblePzn.isNullOrBlank()) {
                            return
                        }
                        val filteredPzn = barcode.rawValue.replace("-", "")
                        if (pznUtil.isValid(filteredPzn)) {
                            viewModel.navigateToLeaflet(filteredPzn)
                        }
                    }
                    Barcode.QR_CODE -> {
                        if (Patterns.WEB_URL.matcher(barcode.rawValue).matches()) {
                            viewModel.showUrl(barcode.rawValue)
                        }
                    }
                    Barcode.DATA_MATRIX -> {
                        viewModel.handleDataMatrix(barcode.rawValue)
                    }
                }
            }
        }
    }

    /**
     * The listener is passed through the injected wrapper before BarcodeProcessor, as the
     * MultiProcessor factory, receives it.
     */
    private fun createBarcodeProcessor(): MultiProcessor<Barcode> {
        val graphicOverlay = uiOverlay
        val factory = BarcodeProcessor(graphicOverlay, barcodeListener.wrap(createBarcodeListener()))
        return MultiProcessor.Builder(factory).build()
    }

    /**
     * The observers are bound before resetViewModel starts the first pattern load, and the screen
     * is kept on while this activity is visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        withArActivity(this) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            viewModel = ViewModelProviders.of(this, modelFactory).get(ArViewModel::class.java)
                .also(createViewModelBinder)
            resetViewModel()
            toolbar?.apply {
                setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.arrow_left))
                setNavigationOnClickListener { ArActivity@ finish() }
                inflateMenu(R.menu.ar_menu)
                setOnMenuItemClickListener { ArActivity@ onMenuItemSelected(it) }
                themer.tintToolbars(this)
                themer.tintMenus(menu)
            }
        }
    }

    /**
     * The camera is released before the superclass teardown, and the field is cleared.
     */
    override fun onDestroy() {
        withArActivity(this) {
            cameraSource?.apply { release() }
            cameraSource = null
        }
        super.onDestroy()
    }

    /**
     * The camera source is kept so that onResume can restart the preview with it.
     */
    override fun onPause() {
        super.onPause()
        withArActivity(this) {
            uiPreview.stop()
            disposeAll()
        }
    }

    /**
     * Asks on every resume until the user has denied once; a grant starts the camera through
     * permissionHandler.
     */
    override fun onResume() {
        super.onResume()
        withArActivity(this) {
            if (!permissionDenied) {
                requestCameraPermission()
            }
        }
    }

    companion object {

        /**
         * As a compile-time constant, it fixes which branch detectionListener and resetViewModel
         * take.
         */
        private const val debugMode = false

        /**
         * Starts this screen from any Context with no extras.
         */
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ArActivity::class.java)
            context.startActivity(intent)
        }
    }
}

/*
 * Starts a camera source on this view's surface only when a start has been asked for and the
 * surface exists, whichever of the two comes second. start() records the source and overlay and
 * tries at once; surfaceCreated and every onLayout try again through startOrLog, which logs camera
 * and permission failures instead of throwing. A successful start gives the overlay the upright
 * preview size, clears its graphics and requests a layout. That layout then sizes every child to
 * the preview's aspect ratio.
 */
package norlator.mobile.wub.de.apothekeelixier.vision.camera

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.android.gms.vision.CameraSource
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import java.io.IOException

/**
 * The camera preview: a surface in the camera's aspect ratio, with the other children (the overlay) laid over it.
 * A started camera source runs on the surface as soon as the surface exists.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val surfaceView = SurfaceView(context)
    /**
     * Set by start() and cleared once the source runs, so later layouts and surface callbacks do
     * not start it a second time.
     */
    private var startRequested = false
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceAvailable = true
                startOrLog()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceAvailable = false
            }
        })
        addView(surfaceView)
    }

    @Throws(IOException::class)
    fun start(cameraSource: CameraSource, overlay: GraphicOverlay) {
        this.cameraSource = cameraSource
        this.overlay = overlay
        startRequested = true
        startIfReady()
    }

    /** Stops the camera; the source is kept and can be started again. */
    fun stop() {
        cameraSource?.stop()
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        val source = cameraSource ?: return
        if (!startRequested || !surfaceAvailable) return
        // This may throw IOException or SecurityException: start() passes them to its caller,
        // while the callbacks log them.
        source.start(surfaceView.holder)
        overlay?.let { overlay ->
            source.previewSize?.let { size ->
                val shorter = minOf(size.width, size.height)
                val longer = maxOf(size.width, size.height)
                // The camera delivers landscape frames; upright in portrait they are the other way round.
                if (isPortrait()) overlay.setCameraInfo(shorter, longer) else overlay.setCameraInfo(longer, shorter)
            }
            overlay.clear()
        }
        startRequested = false
        // The new layout pass sizes the children from the real preview size rather than the
        // defaults.
        requestLayout()
    }

    private fun startOrLog() {
        try {
            startIfReady()
        } catch (e: IOException) {
            AppLog.e(this, "Could not start camera source.", e)
        } catch (e: SecurityException) {
            AppLog.e(this, "Camera permission missing.", e)
        }
    }

    private fun isPortrait() = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // These are used while no source or preview size is known yet.
        var previewWidth = DEFAULT_WIDTH
        var previewHeight = DEFAULT_HEIGHT
        cameraSource?.previewSize?.let {
            previewWidth = it.width
            previewHeight = it.height
        }
        if (isPortrait()) {
            previewWidth = previewHeight.also { previewHeight = previewWidth }
        }
        val layoutWidth = right - left
        val layoutHeight = bottom - top
        // Fit the width; when that is too tall, fit the height.
        var childWidth = layoutWidth
        // Example: a 1080 x 1700 portrait layout with a 1280 x 720 preview (swapped to 720 x 1280)
        // gives a height of 1920, which is too tall, so the height becomes 1700 and the width 1700
        // / 1280 * 720 = 956.
        var childHeight = (layoutWidth.toFloat() / previewWidth * previewHeight).toInt()
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight
            childWidth = (layoutHeight.toFloat() / previewHeight * previewWidth).toInt()
        }
        for (i in 0 until childCount) {
            // Surface and overlay share one box at the top left, so overlay coordinates match the
            // preview.
            getChildAt(i).layout(0, 0, childWidth, childHeight)
        }
        startOrLog()
    }

    private companion object {
        const val DEFAULT_WIDTH = 320
        const val DEFAULT_HEIGHT = 240
    }
}

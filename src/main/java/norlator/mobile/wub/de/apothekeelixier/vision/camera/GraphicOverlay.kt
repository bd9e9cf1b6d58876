package norlator.mobile.wub.de.apothekeelixier.vision.camera

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/** A view over the camera preview that draws a graphic for each thing the detectors track, scaled from preview to view. */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private val graphics = mutableSetOf<Graphic>()
    private var previewWidth = 0
    private var previewHeight = 0
    private var widthScaleFactor = 1f
    private var heightScaleFactor = 1f

    /** One thing drawn on the overlay, in the coordinates of the camera preview. */
    abstract class Graphic(protected val overlay: GraphicOverlay) {

        abstract fun draw(canvas: Canvas)

        fun scaleX(x: Float): Float = x * overlay.widthScaleFactor

        fun scaleY(y: Float): Float = y * overlay.heightScaleFactor
    }

    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
        postInvalidate()
    }

    fun remove(graphic: Graphic) {
        synchronized(lock) { graphics.remove(graphic) }
        postInvalidate()
    }

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    /** The size of the preview frames, upright, that the graphics' coordinates refer to. */
    fun setCameraInfo(previewWidth: Int, previewHeight: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = width.toFloat() / previewWidth
                heightScaleFactor = height.toFloat() / previewHeight
            }
            graphics.forEach { it.draw(canvas) }
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.DetectionListener
import norlator.mobile.wub.de.apothekeelixier.vision.camera.GraphicOverlay

/**
 * Tracks each AR page the detector finds: frames the view while the page is in sight, and tells the listener, on
 * the main thread, once when it appears.
 */
class GraphicTracker(
    private val overlay: GraphicOverlay,
    private val listener: DetectionListener<DetectionItem>
) : MultiProcessor.Factory<DetectionItem> {

    override fun create(item: DetectionItem): Tracker<DetectionItem> = PageTracker(PageGraphic(overlay))

    private inner class PageTracker(private val graphic: PageGraphic) : Tracker<DetectionItem>() {

        override fun onNewItem(id: Int, item: DetectionItem) {
            overlay.post { listener.detect(item) }
        }

        override fun onUpdate(detections: Detector.Detections<DetectionItem>, item: DetectionItem) {
            overlay.add(graphic)
        }

        override fun onMissing(detections: Detector.Detections<DetectionItem>) {
            overlay.remove(graphic)
        }

        override fun onDone() {
            overlay.remove(graphic)
        }
    }

    /** A frame along the overlay's edges: a page is recognised. */
    private class PageGraphic(overlay: GraphicOverlay) : GraphicOverlay.Graphic(overlay) {

        private val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = STROKE_WIDTH
        }

        override fun draw(canvas: Canvas) {
            val inset = STROKE_WIDTH / 2
            canvas.drawRect(inset, inset, overlay.width - inset, overlay.height - inset, paint)
        }

        private companion object {
            const val STROKE_WIDTH = 8f
        }
    }
}

/*
 * The MultiProcessor calls create once for each barcode it starts tracking, and every tracker owns
 * its own outline graphic. The first sighting is posted to the overlay's thread, so the listener
 * runs on the main thread. Each update stores the latest barcode in the graphic and adds it to the
 * overlay. Missing or finished codes remove the graphic. The graphic's barcode is written by the
 * detector and read while drawing.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.barcode

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode
import norlator.mobile.wub.de.apothekeelixier.vision.camera.GraphicOverlay

/**
 * Tracks each barcode the detector finds: outlines it on the overlay while it is in view, and tells the listener,
 * on the main thread, once when it appears.
 */
class BarcodeProcessor(
    private val overlay: GraphicOverlay,
    private val listener: DetectionListener<Barcode>
) : MultiProcessor.Factory<Barcode> {

    /**
     * Each tracked code gets a new tracker and graphic, so several codes in view are outlined
     * separately.
     */
    override fun create(barcode: Barcode): Tracker<Barcode> = BarcodeTracker(BarcodeGraphic(overlay))

    private inner class BarcodeTracker(private val graphic: BarcodeGraphic) : Tracker<Barcode>() {

        override fun onNewItem(id: Int, item: Barcode) {
            // onNewItem fires once per tracking id; a code that is lost and found again gets a new
            // id and fires again.
            overlay.post { listener.detect(item) }
        }

        override fun onUpdate(detections: Detector.Detections<Barcode>, item: Barcode) {
            graphic.barcode = item
            // The graphic is added on updates rather than on onNewItem, so it appears only once a
            // bounding box is known.
            overlay.add(graphic)
        }

        override fun onMissing(detections: Detector.Detections<Barcode>) {
            // A code that returns after onMissing is added again by its next update.
            overlay.remove(graphic)
        }

        override fun onDone() {
            overlay.remove(graphic)
        }
    }

    /** The outline of one barcode. */
    private class BarcodeGraphic(overlay: GraphicOverlay) : GraphicOverlay.Graphic(overlay) {

        /**
         * Volatile because the detector thread writes this field while the drawing thread reads
         * it.
         */
        @Volatile
        var barcode: Barcode? = null

        private val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = STROKE_WIDTH
        }

        override fun draw(canvas: Canvas) {
            // Before the first update there is no barcode, and nothing is drawn.
            val box = barcode?.boundingBox ?: return
            // Each edge goes through the graphic's scaleX and scaleY before drawing.
            canvas.drawRect(
                RectF(scaleX(box.left.toFloat()), scaleY(box.top.toFloat()), scaleX(box.right.toFloat()), scaleY(box.bottom.toFloat())),
                paint
            )
        }

        private companion object {
            const val STROKE_WIDTH = 4f
        }
    }
}

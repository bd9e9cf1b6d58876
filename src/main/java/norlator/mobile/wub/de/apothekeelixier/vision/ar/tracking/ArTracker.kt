package norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking

import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame

/** The Mobile Vision detector of the AR pages: hands each camera frame's grey image to the [ItemDetector]. */
class ArTracker(private val detector: ItemDetector) : Detector<DetectionItem>() {

    override fun detect(frame: Frame): SparseArray<DetectionItem> {
        val metadata = frame.metadata
        val image = frame.grayscaleImageData ?: return SparseArray()
        // The first width * height bytes are the luminance plane, one byte a pixel, row by row.
        return detector.detect(metadata.width, metadata.height, metadata.rotation) { x, y ->
            image.get(y * metadata.width + x).toInt() and 0xFF
        }
    }
}

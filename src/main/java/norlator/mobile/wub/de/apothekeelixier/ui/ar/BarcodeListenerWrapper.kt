package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.os.SystemClock
import com.google.android.gms.vision.barcode.Barcode
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.DetectionListener
import javax.inject.Inject

/**
 * Lets each scanned code through once: the same code seen again within [REPEAT_WINDOW_MS] of its last sighting (the
 * camera still on it, or the tracker losing and finding it again) is dropped.
 */
class BarcodeListenerWrapper @Inject constructor() {

    private var lastCode: String? = null
    private var lastSeen = 0L

    fun wrap(listener: DetectionListener<Barcode>): DetectionListener<Barcode> =
        object : DetectionListener<Barcode> {
            override fun detect(item: Barcode) {
                val now = SystemClock.elapsedRealtime()
                val repeated = item.rawValue == lastCode && now - lastSeen < REPEAT_WINDOW_MS
                lastCode = item.rawValue
                lastSeen = now
                if (!repeated) {
                    listener.detect(item)
                }
            }
        }

    private companion object {
        const val REPEAT_WINDOW_MS = 3000L
    }
}

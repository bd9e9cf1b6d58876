package norlator.mobile.wub.de.apothekeelixier.ui.barcode

/** Told about each thing the camera detects (a barcode, an AR page). */
interface DetectionListener<T> {

    fun detect(item: T)
}

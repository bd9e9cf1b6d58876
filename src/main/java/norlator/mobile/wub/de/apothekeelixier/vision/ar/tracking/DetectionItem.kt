package norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking

/** An AR page found in a camera frame, with what it plays. */
data class DetectionItem(val item: ArVideoItem)

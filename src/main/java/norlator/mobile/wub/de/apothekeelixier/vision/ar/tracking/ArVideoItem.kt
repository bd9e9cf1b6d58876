package norlator.mobile.wub.de.apothekeelixier.vision.ar.tracking

/** The video that belongs to a recognised AR page. */
data class ArVideoItem(val videoUrl: String)

package norlator.mobile.wub.de.apothekeelixier.modules.ar.models

/** A printed page the scanner recognises, and the video it plays for it. */
data class ArPattern(val id: String, val imageUrl: String, val videoUrl: String)

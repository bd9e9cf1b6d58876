package norlator.mobile.wub.de.apothekeelixier.ui.commons

/** The audio file at [path] started ([playing] true) or stopped playing. */
data class AudioEvent(val path: String, val playing: Boolean)

package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

/** Passes on whether the backup password is valid; the backup may start only with a valid one. */
class ProgressObserver(private val validityListener: (Boolean) -> Unit) {

    fun onValidity(): (Boolean) -> Unit = validityListener
}

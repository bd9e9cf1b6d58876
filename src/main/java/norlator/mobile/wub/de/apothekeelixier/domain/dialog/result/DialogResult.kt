package norlator.mobile.wub.de.apothekeelixier.domain.dialog.result

/** How a screen shown as a dialog ended. */
sealed class DialogResult {

    /** Closed as it should be. */
    object Dismissed : DialogResult()

    /** Could not show what it should. */
    data class Failed(val error: Throwable) : DialogResult()
}

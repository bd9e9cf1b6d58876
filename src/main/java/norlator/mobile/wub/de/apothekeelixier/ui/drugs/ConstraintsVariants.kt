package norlator.mobile.wub.de.apothekeelixier.ui.drugs

/**
 * Which optional parts a drug list shows: its own toolbar (the list panes of tablets, dialogs),
 * the bottom buttons, and the "select from" header of the pick-from-list dialog.
 */
data class ConstraintsVariants(
    val isTablet: Boolean = false,
    val hasBottomButtons: Boolean = true,
    val hasToolbar: Boolean = isTablet,
    val hasBackground: Boolean = false
) {
    fun showToolbar(): Boolean = hasToolbar

    fun showButton(): Boolean = hasBottomButtons

    fun showSelectFromHeader(): Boolean = hasBackground
}

package norlator.mobile.wub.de.apothekeelixier.modules.popover

/** Colour of a pop-over's background or close button. */
enum class PopOverTheme {
    BLACK,
    CLEAR
}

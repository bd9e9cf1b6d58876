package norlator.mobile.wub.de.apothekeelixier.ui.customview

/** Whether a text is long enough to be expanded, once that has been measured. */
enum class ExpandableState {
    NOT_CALCULATED,
    ENABLED,
    DISABLED;

    companion object {
        fun fromExpandable(expandable: Boolean): ExpandableState = if (expandable) ENABLED else DISABLED
    }
}

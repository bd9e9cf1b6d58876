package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

/**
 * Whether a list row can be picked; a warning carries the distribution state id that causes it.
 */
sealed class SelectionState {
    object NotSelectable : SelectionState()

    object Selectable : SelectionState()

    data class SelectableWithWarning(val reason: Int) : SelectionState()
}

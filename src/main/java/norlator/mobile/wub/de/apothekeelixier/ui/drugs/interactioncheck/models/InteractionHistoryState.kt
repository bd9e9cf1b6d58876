package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

/** What the check history shows. */
sealed class InteractionHistoryState {

    class ItemsLoaded(val items: List<ExistingCheckModel>) : InteractionHistoryState()

    class ItemsUpdated(val items: List<ExistingCheckModel>) : InteractionHistoryState()

    object Empty : InteractionHistoryState()

    /** A check was deleted; [check] is the one to show instead, if any. */
    class Deleted(val check: ExistingCheckModel?) : InteractionHistoryState()
}

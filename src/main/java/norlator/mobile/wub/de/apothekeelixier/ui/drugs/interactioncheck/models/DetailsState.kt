package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry

/** What the details of one interaction check show. */
sealed class DetailsState {

    class EnterEditMode(val items: List<InteractionDetailsItem>) : DetailsState()

    class Items(val items: List<InteractionDetailsItem>) : DetailsState()

    /** The server could not be reached while adding these drugs. */
    class ShowItemsConfirmation(val items: List<Item>) : DetailsState()

    /** The server could not be reached while removing drugs. */
    object ShowDeleteConfirmation : DetailsState()

    class ShowMaxItems(val message: String?) : DetailsState()

    /** The check no longer exists. */
    object Closed : DetailsState()

    class EntryLoaded(val interaction: InteractionEntry) : DetailsState()
}

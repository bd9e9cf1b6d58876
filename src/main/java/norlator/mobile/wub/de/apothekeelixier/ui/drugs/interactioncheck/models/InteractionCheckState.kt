package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry

/** What became of creating an interaction check. */
sealed class InteractionCheckState {

    /** The check was created and checked; its details are shown. */
    class EntryLoaded(val entry: InteractionEntry) : InteractionCheckState()

    /** The drugs were not taken, for the reason in the message (the default: too many drugs). */
    class ItemsReturned(val message: String?) : InteractionCheckState()

    /** The server could not be reached; the user may try the drugs again. */
    class ConfirmItems(val items: List<Item>?) : InteractionCheckState()
}

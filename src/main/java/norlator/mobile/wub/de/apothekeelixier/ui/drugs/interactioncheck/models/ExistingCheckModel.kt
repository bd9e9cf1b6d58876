package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry

/** A row of the check history; the selected one is highlighted on tablets. */
data class ExistingCheckModel(val entry: InteractionEntry, val selected: Boolean)

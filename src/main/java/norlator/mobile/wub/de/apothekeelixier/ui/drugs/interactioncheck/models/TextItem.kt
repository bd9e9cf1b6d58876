package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

/** A plain explanation text of the interaction details. */
data class TextItem(val text: String) : InteractionDetailsItem

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

/**
 * A row of the interaction details list.
 */
interface InteractionDetailsItem

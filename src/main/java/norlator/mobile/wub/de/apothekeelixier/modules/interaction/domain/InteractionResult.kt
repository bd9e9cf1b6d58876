package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

/**
 * The server's answer to an interaction check, kept in [InteractionEntry.interaction].
 */
data class InteractionResult(val severity1: List<Interaction> = emptyList(),
                             val severity2: List<Interaction> = emptyList(),
                             val duplicateTreatments: List<DuplicateTreatment> = emptyList())

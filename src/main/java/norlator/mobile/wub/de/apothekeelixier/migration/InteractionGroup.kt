package norlator.mobile.wub.de.apothekeelixier.migration

/** One interaction check of the old AVO app: its name and the PZNs of its drugs. */
data class InteractionGroup(val pznList: List<String>, val name: String)

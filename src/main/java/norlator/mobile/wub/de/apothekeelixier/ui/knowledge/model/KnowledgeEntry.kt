package norlator.mobile.wub.de.apothekeelixier.ui.knowledge.model

/** A search text typed into the knowledge section's toolbar. */
data class KnowledgeEntry(val text: CharSequence)

package norlator.mobile.wub.de.apothekeelixier.modules.ar.models

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/** The items read from a medication plan, and how many of its PZNs were not found. */
data class FoundMedicationPlanItems(val items: List<Item>, val count: Int)

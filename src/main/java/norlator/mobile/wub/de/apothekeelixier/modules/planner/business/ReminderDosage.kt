package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

/**
 * The dose of one reminder event: [label] is the drug's PZN, [amount] and [dosageUnit] come from its interval.
 */
data class ReminderDosage(
    val label: String,
    val amount: Double?,
    val dosageUnit: String
)

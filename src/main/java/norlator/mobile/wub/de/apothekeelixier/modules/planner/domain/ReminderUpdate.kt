package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * A reminder to save, with its item and the amount of the drug the user has at home.
 */
data class ReminderUpdate(
    val item: Item,
    val reminder: Reminder,
    val availableAmount: Double
)

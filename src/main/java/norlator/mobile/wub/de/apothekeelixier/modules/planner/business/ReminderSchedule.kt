package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import org.threeten.bp.ZonedDateTime

/**
 * The doses between [start] and [end], and a supply-low event at each moment a drug's stock runs out.
 */
class ReminderSchedule(
    val start: ZonedDateTime,
    val end: ZonedDateTime,
    val inventory: InventoryLedger,
    val reminderEvents: List<ReminderEvent>,
    depletionMoments: List<ZonedDateTime>
) {
    val supplyLowEvents: List<SupplyLowEvent> = depletionMoments.map { SupplyLowEvent(it.toInstant()) }
}

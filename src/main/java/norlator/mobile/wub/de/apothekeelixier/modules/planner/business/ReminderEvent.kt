package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

import org.threeten.bp.Instant

/**
 * One scheduled dose of an item at [time].
 */
data class ReminderEvent(
    val item: Item,
    val time: Instant,
    val dosage: ReminderDosage
) {
    val dateTime: Instant
        get() = time
}

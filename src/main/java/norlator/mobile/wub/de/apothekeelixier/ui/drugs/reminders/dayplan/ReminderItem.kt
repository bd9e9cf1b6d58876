/*
 * Wraps a planner Reminder as a day-plan row, keyed by its item's id, with an icon chosen by item
 * type.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

import mobile.wub.de.SertuernerApothekeEverswinkel.R

data class ReminderItem(
    val id: Long,
    val reminder: Reminder
) : DayPlanItem() {

    /**
     * Needs reminder.item and its _id to be non-null, or the !! throws.
     */
    constructor(reminder: Reminder) : this(reminder.item!!._id!!, reminder)

    /**
     * PHOTO and FREETEXT items get their own icons, and any other type falls back to the medicine
     * icon.
     */
    val iconRes = when (reminder.item!!.itemType) {
        Item.ItemType.PHOTO -> R.drawable.ic_camera
        Item.ItemType.FREETEXT -> R.drawable.ic_pen
        else -> R.drawable.ic_medicine
    }

}

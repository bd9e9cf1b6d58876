/*
 * Saves a reminder together with its item, then updates the stock and the calendar in that order,
 * and emits the saved reminder once both have finished.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.ReminderCalendarUpdate
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.ReminderInventoryUpdate
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderUpdate

/**
 * Stores the reminder (and its item, when that is not stored yet), updates the drug's inventory and writes
 * the schedule into the calendar; gives the stored reminder.
 */
class SaveReminderUseCase(
    private val reminderDao: Dao<Reminder, Long>,
    private val itemStore: ItemStore,
    private val reminderInventoryUpdate: ReminderInventoryUpdate,
    private val reminderCalendarUpdate: ReminderCalendarUpdate
) : IoMainSingle<Reminder, ReminderUpdate> {

    /**
     * An error in the inventory or calendar update fails the Single after the reminder row is
     * already stored.
     */
    override fun unscheduledStream(param: ReminderUpdate): Single<Reminder> =
        Single.fromCallable {
            // A temporal item is stored first, so the reminder points at the saved copy, which
            // comes from saveItem.
            val item = if (param.item.isTemporal) itemStore.saveItem(param.item) else param.item
            param.reminder.item = item
            // This inserts a new reminder or updates the stored one with the same id.
            reminderDao.createOrUpdate(param.reminder)
            param.reminder
        }
            .flatMap { reminder ->
                reminderInventoryUpdate.unscheduledStream(param)
                    .andThen(reminderCalendarUpdate.unscheduledStream())
                    .toSingleDefault(reminder)
            }
}

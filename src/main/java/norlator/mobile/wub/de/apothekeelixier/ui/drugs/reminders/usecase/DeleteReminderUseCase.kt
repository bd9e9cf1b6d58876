package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.ReminderCalendarUpdate
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

/**
 * Deletes a stored reminder and writes the remaining schedule into the calendar; gives the deleted reminder.
 */
class DeleteReminderUseCase(
    private val reminderDao: Dao<Reminder, Long>,
    private val reminderCalendarUpdate: ReminderCalendarUpdate
) {

    fun execute(reminder: Reminder): Single<Reminder> =
        Single.fromCallable { reminderDao.delete(reminder) }
            .flatMapCompletable { reminderCalendarUpdate.unscheduledStream() }
            .toSingleDefault(reminder)
}

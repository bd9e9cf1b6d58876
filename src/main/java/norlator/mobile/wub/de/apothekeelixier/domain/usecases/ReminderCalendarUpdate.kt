package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.UnscheduledCompletable0
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderAlarm
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderScheduler
import norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications.CalendarReminderSync
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

/**
 * Writes the reminder schedule of the next [SCHEDULE_DAYS] days into the system calendar and sets the alarm of the next
 * due reminders.
 */
class ReminderCalendarUpdate(
    private val reminderScheduler: ReminderScheduler,
    private val calendarReminderSync: CalendarReminderSync,
    private val reminderAlarm: ReminderAlarm
) : UnscheduledCompletable0 {

    override fun unscheduledStream(): Completable = Completable.defer {
        val now = Instant.now()
        reminderScheduler.buildSchedule(now, now.plus(SCHEDULE_DAYS, ChronoUnit.DAYS))
            .flatMapCompletable { schedule ->
                Completable.fromAction {
                    calendarReminderSync.syncSchedule(schedule) { progress, _ ->
                        AppLog.i(this, "calendar sync ${progress.processed}/${progress.total}")
                    }
                }
            }
            // Without calendar access the reminders stay stored; the calendar is written on the next update.
            .doOnError { AppLog.e(this, "Could not write the reminders into the calendar", it) }
            .onErrorComplete()
            .andThen(reminderAlarm.scheduleAfter(now))
    }

    companion object {
        const val SCHEDULE_DAYS = 90L
    }
}

package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.ForegroundService
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

/**
 * The alarm of the next time reminders are due: it starts the reminder service (ForegroundService) with the reminders
 * of that time, which posts them and uses up their doses. There is one alarm; setting it replaces the one before.
 */
class ReminderAlarm(
    private val context: Context,
    private val alarmManager: AlarmManager,
    private val reminderScheduler: ReminderScheduler,
    private val bundler: ReminderBundler,
    private val titleProvider: ItemTitleProvider
) {

    /** Sets the alarm for the first due time after [moment], or clears it when none is ahead. Errors are only logged. */
    fun scheduleAfter(moment: Instant): Completable =
        reminderScheduler.buildSchedule(moment, moment.plus(WINDOW_DAYS, ChronoUnit.DAYS))
            .flatMapCompletable { schedule -> Completable.fromAction { set(schedule.reminderEvents, moment) } }
            .doOnError { AppLog.e(this, "Could not set the reminder alarm", it) }
            .onErrorComplete()

    private fun set(events: List<ReminderEvent>, moment: Instant) {
        val next = events.filter { it.time.isAfter(moment) }.minByOrNull { it.time }
        if (next == null) {
            alarmManager.cancel(operation(null))
            return
        }
        val reminders = events.filter { it.time == next.time }.map { event ->
            ReminderNotificationData(titleProvider.getItemTitle(event.item), event.dosage.amount, event.dosage.label.ifEmpty { null })
        }
        // Each due time gets its own notification: a later one does not replace an earlier one still shown.
        val notificationCode = (next.time.epochSecond / 60).toInt()
        val operation = operation(bundler.bundle(reminders, notificationCode))
        val triggerAt = next.time.toEpochMilli()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    private fun operation(extras: Bundle?): PendingIntent {
        val intent = ForegroundService.newIntent(context, extras)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getService(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    companion object {
        private const val REQUEST_CODE = 38741
        /** Reminders that start later than this are set by a later alarm or save. */
        private const val WINDOW_DAYS = 7L
    }
}

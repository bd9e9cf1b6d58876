package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import norlator.mobile.wub.de.apothekeelixier.idleUntil
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderBundler
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.storeMorningReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {

    @Test
    fun dueRemindersArePostedAsOneNotificationOnTheReminderChannel() {
        val app = RuntimeEnvironment.getApplication()
        val extras = ReminderBundler().bundle(
            listOf(ReminderNotificationData("Aspirin", 1.0), ReminderNotificationData("Ibuprofen", null)), 7)
        Robolectric.buildService(ForegroundService::class.java, ForegroundService.newIntent(app, extras))
            .create().startCommand(0, 1)

        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(7)
        // the channel the reminder notifier creates, so the notification is not dropped
        assertEquals("REMINDER_NOTIFICATION_CHANNEL", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("2 Erinnerungen", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
    }

    @Test
    fun firedRemindersSetTheAlarmOfTheNextDueTime() {
        val app = RuntimeEnvironment.getApplication()
        storeMorningReminder(app, "Vitamin D", 1.0)
        val fired = ReminderBundler().bundle(listOf(ReminderNotificationData("Vitamin D", 1.0)), 1)
        Robolectric.buildService(ForegroundService::class.java, ForegroundService.newIntent(app, fired))
            .create().startCommand(0, 1)

        val alarm = idleUntil { shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm }
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val morning = now.with(LocalTime.of(8, 0)).let { if (it.isAfter(now)) it else it.plusDays(1) }
        assertEquals(morning.toInstant().toEpochMilli(), alarm.triggerAtMs)
        // the alarm starts the service with that time's reminders
        val due = ReminderBundler().extractReminders(shadowOf(alarm.operation).savedIntent.extras)
        assertEquals(listOf(ReminderNotificationData("Vitamin D", 1.0)), due)
    }
}

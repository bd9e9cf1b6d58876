/*
 * Posts reminder notifications and then runs a low-stock inventory adjustment for the same
 * reminders off the main thread. showReminders posts the notification first, creating the channel
 * on Android O and later, and then starts the adjustment. jobDone runs when that work completes,
 * fails, or is disposed. pendingJob is the only shared state: each call disposes the previous
 * adjustment before starting its own.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.notifications.LowStockNotifier
import norlator.mobile.wub.de.apothekeelixier.common.notification.reminder.ReminderNotificationBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData
import norlator.mobile.wub.de.apothekeelixier.params.AdjustNotificationsParams
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.ZonedDateTime

class ReminderNotifier(
        private val adjustDrugInventoryUseCase: LowStockNotifier,
        private val notificationManager: NotificationManager
) {

    /**
     * Starts as an empty Disposable so the first adjustInventory call has something to dispose.
     */
    private var pendingJob: Disposable = Disposables.empty()

    /**
     * Called before every post. Creating a channel whose id already exists does not duplicate it,
     * and Android keeps the user's settings for that channel.
     */
    private fun createChannel(context: Context, manager: NotificationManager) {
        NotificationChannel(
                "REMINDER_NOTIFICATION_CHANNEL", context.getString(R.string.reminder_noti_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            // Inside apply, audioAttributes is the channel's own getter, so the sound is set with
            // the attributes the channel already has.
            setSound(defaultSoundUri(), audioAttributes)

            manager.createNotificationChannel(this)
        }
    }

    private fun defaultSoundUri(): Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private fun adjustInventory(context: Context, reminders: List<ReminderNotificationData>, jobDone: () -> Unit) {
        // Cancels an unfinished adjustment from an earlier call; that call's jobDone still runs
        // through doOnDispose, so the foreground service can stop.
        pendingJob.dispose()
        // Errors are logged and then turned into completion by onErrorComplete, so jobDone still
        // runs through doOnComplete after a failure.
        pendingJob = (adjustDrugInventoryUseCase.start(
                        AdjustNotificationsParams(
                                context,
                                reminders,
                                false,
                                ZonedDateTime.now()
                        )
                )).applySchedulers()
                .doOnError { AppLog.e(this, "Error adjusting inventory", it) }
                .onErrorComplete()
                .doOnComplete(jobDone)
                .doOnDispose(jobDone)
                .subscribe()
    }

    private fun notifyReminders(context: Context, reminders: List<ReminderNotificationData>, notificationId: Int) {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, notificationManager)
        }

        postNotification(
                notificationManager,
                ReminderNotificationBuilder(context),
                reminders,
                notificationId
        )
    }

    fun showReminders(context: Context, actualReminders: List<ReminderNotificationData>, notificationId: Int, jobDone: () -> Unit) {
        notifyReminders(context, actualReminders, notificationId)
        adjustInventory(context, actualReminders, jobDone)
    }

    fun postNotification(
            notificationManager: NotificationManager,
            notificationBuilder: ReminderNotificationBuilder,
            reminders: List<ReminderNotificationData>,
            notificationId: Int
    ) {
        // Every reminder is added to the same builder, so the whole list ends up in a single
        // notification under notificationId.
        reminders.forEach(notificationBuilder::addReminder)
        notificationBuilder.withSound(defaultSoundUri())
        notificationBuilder.withContentText("REMINDER_NOTIFICATION_CHANNEL")
        // Posting again with the same notificationId replaces the earlier notification.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}

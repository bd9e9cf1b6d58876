package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import dagger.android.DaggerService
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderBundler
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderNotifier
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ForegroundService : DaggerService() {

    private var activeCount = 0

    @Inject
    lateinit var adjustActionHandlerDelegate: ReminderNotifier

    @Inject
    lateinit var bundler: ReminderBundler

    @Inject
    lateinit var notificationManager: NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command counts as one pending unit of work; stopIfIdle gives it back when the
        // reminder callback runs.
        activeCount++
        createNotificationChannel()
        val builder = NotificationCompat.Builder(this, "noti_foreground_channel").apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setPriority(Notification.PRIORITY_MIN)
        }
        // Runs on every start command, before any reminder work, with the same notification id
        // 38740, so one foreground notification is reused rather than stacked.
        startForeground(38740, builder.build())

        when (intent?.action) {
            "adj" -> {
                val reminders = bundler.extractReminders(intent.extras)
                // Falls back to 100 when the intent carries no notification code.
                val id = intent.getIntExtra("EXTRA_NOTIFICAITON_CODE", 100)

                adjustActionHandlerDelegate.showReminders(this@ForegroundService, reminders, id) {
                    stopIfIdle()
                }
            }
            else -> stopIfIdle()
        }
        // After the system kills the service, START_STICKY may restart it with a null intent,
        // which falls to the else branch and gives its unit back at once.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "noti_foreground_channel",
                getString(R.string.foreground_noti_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    // Stops the service once every started command has finished its work
    private fun stopIfIdle() {
        activeCount--
        if (activeCount == 0) {
            stopForeground(true)
            stopSelf()
        }
    }

    companion object {
        /**
         * Create an [Intent] which can be handled by this class.
         *
         * @param context A [Context] for the returned [Intent].
         * @param extras An optional [Bundle] to be supplied to [Intent.putExtras]
         * @return An [Intent] instance which starts this service with the adjust action
         */
        fun newIntent(context: Context, extras: Bundle?) =
            Intent(context, ForegroundService::class.java).apply {
                // Must match the "adj" branch in onStartCommand, or the intent only posts the
                // foreground notification.
                action = "adj"
                extras?.let { putExtras(it) }
            }

    }
}

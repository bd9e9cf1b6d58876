/*
 * Posts a notification asking the user to grant calendar permission; its tap and its action both
 * open this app's page in system settings. Nothing happens until the Completable returned by
 * unscheduledStream is subscribed, and each subscription posts once. On Android 8 and later, the
 * channel is registered first, under the same id that the builder uses. The settings PendingIntent
 * is rebuilt on each access, while the large icon is decoded once and reused.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.permission

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import norlator.mobile.wub.de.apothekeelixier.commons.UnscheduledCompletable0

import io.reactivex.Completable

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Builds a notification to indicate that the app needs Calendar permissions.
 *
 * Its content and its action open the app's details in the system settings.
 */
class PermissionNotifier(private val appContext: Context) : UnscheduledCompletable0 {
    override fun unscheduledStream(): Completable {
        return Completable.fromCallable {
            // On Android 8 and later, a notification is not shown unless its channel is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registering a channel id that already exists does not create a second channel,
                // so repeated runs are harmless.
                appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(
                        "GRANT_PERMISSION_CHANNEL", getString(R.string.permission_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
            }
            // Because the id is fixed, posting again replaces an earlier notification instead of
            // stacking a new one.
            NotificationManagerCompat.from(appContext)
                    .notify(
                            R.id.grant_notification_id,
                            buildNotification()
                    )
        }
    }

    private fun buildNotification(): Notification {
        // This channel id must match the one registered above, or Android 8+ drops the
        // notification.
        val builder = NotificationCompat.Builder(appContext, "GRANT_PERMISSION_CHANNEL")
        builder.setContentIntent(settingsIntent)
        builder.addAction(
                R.drawable.ic_calendar_android_fill,
                getString(R.string.ok),
                settingsIntent
        )
        builder.setContentText(getString(R.string.permission_calendar))
        // Tapping the notification also removes it.
        builder.setAutoCancel(true)
        builder.setLargeIcon(largeIcon)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        return builder.build()
    }

    private fun getString(resId: Int): String {
        return appContext.getString(resId)
    }

    /**
     * Each access builds a new PendingIntent with request code 1024. FLAG_ONE_SHOT lets it be sent
     * only once.
     */
    val settingsIntent: PendingIntent
        get() {
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", appContext.packageName, null)
            )
            return PendingIntent.getActivity(appContext, 1024, settingsIntent, PendingIntent.FLAG_ONE_SHOT)
        }

    /**
     * Decoded on first use and then kept for later notifications.
     */
    private val largeIcon: Bitmap by lazy( ) {
        BitmapFactory.decodeResource(
                appContext.resources,
                R.mipmap.ic_launcher
        )
    }

}

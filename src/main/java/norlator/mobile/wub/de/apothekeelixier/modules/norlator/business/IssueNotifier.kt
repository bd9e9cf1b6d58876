/*
 * Posts a single notification for newly found issues, and tapping it opens the issue screen with
 * the main screen beneath it in the back stack. Only the first descriptor in the list is used, and
 * an empty list posts nothing. On Android O and later the high-importance channel is registered
 * just before every notify call. Because the notification id is fixed, a later call replaces the
 * earlier notification instead of adding a second one.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.business

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class IssueNotifier(private val notificationManager: NotificationManager, private val context: Context) {

    fun showNewIssueNotification(newIssueList: List<IssueDescriptor>) {
        if (newIssueList.isEmpty()) {
            return
        }

        // The other entries in the list do not get a notification of their own.
        val newIssue = newIssueList[0]

        // Creates an explicit intent for an Activity in your app
        val resultIntent = IssueActivity.createIntent(context, newIssue, false)

        // The PendingIntent to launch our activity if the user selects this notification
        val resultPendingIntent = TaskStackBuilder.create(context).run {
            // Add MainActivity (our main screen) to back stack
            addNextIntent(Intent(context, MainActivity::class.java))

            // Finally, add our desired resultIntent
            addNextIntent(resultIntent)

            // Request code 0 is the same on every call, and FLAG_CANCEL_CURRENT cancels the
            // earlier PendingIntent so the new one carries the current issue's intent.
            getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        // Create the notification using notification builder
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .apply {
                    setSmallIcon(R.mipmap.ic_launcher)
                    setContentTitle(context.getString(R.string.new_issue_notification_title))
                    setContentText(context.getString(R.string.new_issue_notification_message))
                    setContentIntent(resultPendingIntent)
                    // The notification is removed once the user taps it.
                    setAutoCancel(true)
                }


        val notification = builder.build()

        // Initiate the channel for newer versions of Android
        // Must be before notify()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.new_issue_notification_title), importance).apply {
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
            }

            // Creating a channel whose id already exists does not reset the importance or other
            // settings the user changed, so repeating this on every call leaves those choices in
            // place.
            notificationManager.createNotificationChannel(channel)
        }

        // Reusing NOTIFICATION_ID replaces any notification from this class that is still showing.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {

        private const val NOTIFICATION_CHANNEL = "NewIssueNotification_NOTIFICATION_CHANNEL"

        private const val NOTIFICATION_ID = 1820
    }
}

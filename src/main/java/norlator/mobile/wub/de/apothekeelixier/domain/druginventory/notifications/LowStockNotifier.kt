/*
 * Runs a reminder adjustment as an Rx Completable and then posts one notification about drugs
 * running low. unscheduledStream checks the parameters and passes them to adjustNotifications.
 * That method gives the use-case result, a list of item and inventory pairs, to
 * showLowStockNotification inside map, then drops the value so callers only see completion or an
 * error. The notification opens a back stack that ends in the cart, prefilled with the low items.
 * It is posted on a channel that is created on Android O and later.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.druginventory.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.params.AdjustNotificationsParams
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.AddToCartActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation

import io.reactivex.Completable

import kotlin.Pair

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Adjusts the reminder notifications and shows a notification listing the drugs whose inventory runs low.
 */
class LowStockNotifier(
    private val notificationManager: NotificationManager,
    private val adjustNotificationsUseCase: AdjustNotificationsUseCase
) : IoMainCompletable<AdjustNotificationsParams> {

    /**
     * Fails fast with an IllegalArgumentException error when there are no reminders, so the use
     * case is never executed for an empty list.
     */
    override fun unscheduledStream(param: AdjustNotificationsParams): Completable {
        return when {
            // check if any Reminders are present
            param.reminderList.isEmpty() -> {
                Completable.error(IllegalArgumentException("Reminders data was empty"))
            }

            // Adjust notifications properly
            else -> adjustNotifications(param)
        }
    }

    private fun adjustNotifications(param: AdjustNotificationsParams): Completable {
        // The use case is configured through the chained calls before its result is mapped; if the
        // result list is empty, showLowStockNotification returns without posting anything.
        return adjustNotificationsUseCase.execute(param.adjustment)
            .withConfiguration(param.configuration)
            .forReminders(param.reminderList)
            .map {
                showLowStockNotification(param.context, it)
            }
            .ignoreElement()

            .doOnError {
                // doOnError only adds logging as a side effect; the Completable still terminates
                // with the same error.
                AppLog.e(this, "Could not adjust notifications for reminders ${param.reminderList}", it)
            }
    }

    private fun showLowStockNotification(context: Context, drugsWithMedicationPlans: List<Pair<Item, DrugInventoryItem>>) {
        // if no low stock drugs exist, return early
        if (drugsWithMedicationPlans.isEmpty()) return

        // the PendingIntent opening the cart with the listed items
        val notificationPendingIntent: PendingIntent

        // A NotificationCompat.Builder for the notification itself
        val notificationBuilder: NotificationCompat.Builder
        // style listing one line per drug running low
        val stringBuilder = NotificationCompat.InboxStyle().also {
            it.setBigContentTitle(context.getString(R.string.reminder_low_drugs_notification_text))
        }

        // Collects the items in list order for the cart intent; each pair also adds one inbox
        // line, so a drug named X with availableAmount 3 and packageUnit St. becomes "X: 3 St.".
        val drugItems: MutableList<Item> = mutableListOf()
        drugsWithMedicationPlans.forEach {
            val item = it.first
            val drug = it.second
            // A pair whose item has no drug throws NullPointerException here, which fails the
            // surrounding stream before any notification is shown.
            item.drug!!.let {
                drugItems.add(item)
                stringBuilder.addLine("${it.name}: ${drug.availableAmount} ${it.packageUnit}")
            }
        }

        // use TaskStackBuilder to get a "native Android" back navigation
        notificationPendingIntent = TaskStackBuilder.create(context).run {
            // Intents are stacked bottom to top: plain MainActivity, then MainActivity opened on
            // the preorder section, then AddToCartActivity on top, so Back from the cart returns
            // through the preorder screen.
            addNextIntent(Intent(context, MainActivity::class.java))
            addNextIntent(
                MainActivity.createIntent(
                    context,
                    context.getString(AppNavigation.PREORDER.intentNavigationUri),
                    true
                )
            )
            addNextIntent(AddToCartActivity.createIntent(context, drugItems))

            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same request code, so
            // the extras carry the current drug list rather than a stale one.
            getPendingIntent(84562, PendingIntent.FLAG_CANCEL_CURRENT)!!
        }
        // configure the main notification
        notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).run {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle(context.getString(R.string.reminder_low_drugs_notification_title))
            setContentText(context.getString(R.string.reminder_low_drugs_notification_text))
            setStyle(stringBuilder)
            setContentIntent(notificationPendingIntent)
            // run returns the configured builder itself, which is assigned to notificationBuilder.
            this
        }

        // build the notification
        val notification: Notification = notificationBuilder.build()

        // From Android O a notification needs a channel; creating a channel with an existing ID
        // again does not reset its importance or the user's changes to it, so this can run on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val descriptionText = context.getString(R.string.reminder_low_drugs_notification_title)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, descriptionText, importance).apply {
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
            }

            notificationManager.createNotificationChannel(channel)
        }

        // A fixed notification ID means each new low-stock notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(12432, notification)
    }

    companion object LowStockNotifierConfig {
        /**
         * Used by both the builder and the channel; on Android O and later the two must match for
         * the notification to be shown.
         */
        const val NOTIFICATION_CHANNEL_ID = "AdjustDrugInventoryService_NOTIFICATION_CHANNEL"
    }
}

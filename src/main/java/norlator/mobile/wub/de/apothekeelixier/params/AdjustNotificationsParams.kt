package norlator.mobile.wub.de.apothekeelixier.params

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData

import org.threeten.bp.ZonedDateTime

/**
 * The reminders that just fired, for using up their doses from the inventory at [adjustment] (the time they fired).
 */
data class AdjustNotificationsParams(
    val context: Context,
    val reminderList: List<ReminderNotificationData>,
    val configuration: Boolean,
    val adjustment: ZonedDateTime
)

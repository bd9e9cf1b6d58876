package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import android.os.Bundle
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData

import javax.inject.Inject

/**
 * Puts the due reminders and the id of their notification into the extras of a reminder intent, and reads them out.
 */
class ReminderBundler @Inject constructor() {

    fun extractReminders(extras: Bundle?): List<ReminderNotificationData> =
        extras?.getParcelableArrayList<ReminderNotificationData>(EXTRA_REMINDERS).orEmpty()

    fun bundle(reminders: List<ReminderNotificationData>, notificationCode: Int): Bundle = Bundle().apply {
        putParcelableArrayList(EXTRA_REMINDERS, ArrayList(reminders))
        putInt(EXTRA_NOTIFICATION_CODE, notificationCode)
    }

    companion object {
        const val EXTRA_REMINDERS = "EXTRA_REMINDERS"
        /** The key ForegroundService reads, spelling included. */
        const val EXTRA_NOTIFICATION_CODE = "EXTRA_NOTIFICAITON_CODE"
    }
}

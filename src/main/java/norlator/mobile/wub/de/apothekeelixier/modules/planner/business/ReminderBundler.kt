package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import android.os.Bundle
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData

import javax.inject.Inject

/**
 * Reads the due reminders out of the extras of a reminder intent.
 */
class ReminderBundler @Inject constructor() {

    fun extractReminders(extras: Bundle?): List<ReminderNotificationData> =
        extras?.getParcelableArrayList<ReminderNotificationData>(EXTRA_REMINDERS).orEmpty()

    companion object {
        const val EXTRA_REMINDERS = "EXTRA_REMINDERS"
    }
}

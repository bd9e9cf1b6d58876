package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

/**
 * What the reminders screen keeps between starts: the accepted legal info and the item waiting for a reminder.
 */
class ReminderPreferences @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var isLegalInfoDisabled: Boolean
        get() = preferences.getBoolean(KEY_LEGAL_INFO_DISABLED, false)
        set(value) = preferences.edit().putBoolean(KEY_LEGAL_INFO_DISABLED, value).apply()

    /** The id of the stored item the user wants to set a reminder for, or null. */
    var pendingItemId: Long?
        get() = if (preferences.contains(KEY_PENDING_ITEM)) preferences.getLong(KEY_PENDING_ITEM, 0L) else null
        set(value) = preferences.edit().apply {
            if (value == null) remove(KEY_PENDING_ITEM) else putLong(KEY_PENDING_ITEM, value)
        }.apply()

    companion object {
        private const val PREFERENCES_NAME = "reminders"
        private const val KEY_LEGAL_INFO_DISABLED = "legal_info_disabled"
        private const val KEY_PENDING_ITEM = "pending_item_id"
    }
}

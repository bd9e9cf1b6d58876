package norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications

import android.content.ContentResolver
import android.provider.CalendarContract.Calendars

/**
 * Finds the calendar the reminders are written to: a visible calendar the app may write to, the primary one first.
 */
class CalendarIdRetriever(private val contentResolver: ContentResolver) {

    /**
     * Returns -1 when there is no such calendar (or the calendar permission is missing).
     */
    fun getCalendarId(): Long {
        val cursor = try {
            contentResolver.query(
                Calendars.CONTENT_URI,
                arrayOf(Calendars._ID),
                "${Calendars.VISIBLE}=? AND ${Calendars.CALENDAR_ACCESS_LEVEL}>=?",
                arrayOf("1", Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                "${Calendars.IS_PRIMARY} DESC, ${Calendars._ID} ASC")
        } catch (e: SecurityException) {
            null
        }
        return cursor?.use { if (it.moveToFirst()) it.getLong(0) else NO_CALENDAR } ?: NO_CALENDAR
    }

    companion object {
        const val NO_CALENDAR = -1L
    }
}

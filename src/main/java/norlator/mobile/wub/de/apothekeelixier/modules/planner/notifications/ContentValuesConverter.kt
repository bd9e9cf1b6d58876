package norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications

import android.content.ContentValues
import android.provider.CalendarContract.Events

import java.util.TimeZone

/**
 * Builds the calendar event row for one reminder; the app's package marks the events that the sync owns.
 */
class ContentValuesConverter(private val packageName: String) {

    fun convert(startMillis: Long, endMillis: Long, calendarId: Long, title: String): ContentValues =
        ContentValues().apply {
            put(Events.DTSTART, startMillis)
            put(Events.DTEND, endMillis)
            put(Events.CALENDAR_ID, calendarId)
            put(Events.TITLE, title)
            put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(Events.CUSTOM_APP_PACKAGE, packageName)
        }
}

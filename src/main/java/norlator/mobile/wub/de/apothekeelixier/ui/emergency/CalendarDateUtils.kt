package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import java.util.Calendar

/** Day checks of the emergency search date. */
object CalendarDateUtils {

    /** A day other than today is highlighted, so a search for another day stands out. */
    fun isHighlighted(calendar: Calendar): Boolean = !isToday(calendar)

    fun isToday(calendar: Calendar): Boolean {
        val today = Calendar.getInstance()
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }
}

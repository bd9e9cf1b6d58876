/*
 * Checks the texts that PharmacyHoursFormatter builds from OpeningHours: the week text, where days
 * with equal slots merge into ranges, and today's text, which lists that day's slots or says it is
 * closed. The hours helper turns pairs of day index and slots into OpeningHours; index 0 is shown
 * as Montag, and four-digit slot times are shown as HH:MM.
 */
package norlator.mobile.wub.de.apothekeelixier.utils.hours

import android.content.Context
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours.OpeningHoursDay
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours.OpeningHoursDay.TimeSlot
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDate

@RunWith(RobolectricTestRunner::class)
class PharmacyHoursFormatterTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val weekday = TimeSlot("0800", "1830")
    private val saturday = TimeSlot("0830", "1300")

    /**
     * Days keep the order they are given in, so a test can pass them unsorted.
     */
    private fun hours(vararg days: Pair<Int, List<TimeSlot>>, closed: List<String>? = null) =
        OpeningHours(days.map { OpeningHoursDay(it.first, it.second.toMutableList()) }.toMutableList(), closed)

    private fun slot(open: String, close: String) = context.getString(R.string.preorder_open_hours_format, open, close)

    @Test
    fun weekTextGroupsDaysWithTheSameHoursIntoRanges() {
        // Six days in mixed order: Montag to Freitag share one slot and merge into one range,
        // while Samstag stands alone.
        val week = hours(5 to listOf(saturday), 2 to listOf(weekday), 0 to listOf(weekday), 1 to listOf(weekday),
            4 to listOf(weekday), 3 to listOf(weekday))
        assertEquals("Montag - Freitag\n${slot("08:00", "18:30")}\nSamstag\n${slot("08:30", "13:00")}",
            PharmacyHoursFormatter.getOpeningHoursText(week, context))

        // Dienstag is missing, so Montag stays alone, Mittwoch to Donnerstag form a range, and a
        // comma separates them.
        val gaps = hours(0 to listOf(weekday), 2 to listOf(weekday), 3 to listOf(weekday))
        assertEquals("Montag, Mittwoch - Donnerstag\n${slot("08:00", "18:30")}",
            PharmacyHoursFormatter.getOpeningHoursText(gaps, context))
    }

    @Test
    fun todayTextShowsTodaysSlotsOrClosed() {
        // 2026-12-14 is a Monday, which is index 0.
        val monday = LocalDate.of(2026, 12, 14)
        val week = hours(0 to listOf(TimeSlot("0800", "1300"), TimeSlot("1430", "1830")), 1 to listOf(weekday),
            closed = listOf("2026-12-01", "2026-12-15", "2026-12-24"))
        // Two slots on one day are joined by the "and" string, with a space on each side.
        assertEquals(slot("08:00", "13:00") + " " + context.getString(R.string.preorder_open_hours_and) + " " + slot("14:30", "18:30"),
            PharmacyHoursFormatter.getTodayOpeningText(monday, week, context))
        val closed = context.getString(R.string.pharmacy_closed_today)
        // Tuesday has a slot, but its date 2026-12-15 is on the closed list.
        assertEquals(closed, PharmacyHoursFormatter.getTodayOpeningText(monday.plusDays(1), week, context))
        // Wednesday has no entry for index 2.
        assertEquals(closed, PharmacyHoursFormatter.getTodayOpeningText(monday.plusDays(2), week, context))
    }
}

/*
 * Checks how Interval decides whether a moment falls on one of its chosen hours and weekdays
 * between its start and optional end, and how it writes itself as an iCalendar recurrence rule and
 * start time. Each case builds an interval from epoch milliseconds, with the hour and weekday
 * flags combined by bitwise or.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class IntervalTest {

    /**
     * Dates are built in the JVM's default zone, so the hours being matched are local wall-clock
     * hours.
     */
    private val zone = ZoneId.systemDefault()
    private val mondayAtEight = ZonedDateTime.of(2026, 12, 14, 8, 0, 0, 0, zone)

    private fun interval(start: ZonedDateTime, end: ZonedDateTime?) = Interval(
        startDate = start.toInstant().toEpochMilli(),
        endDate = end?.toInstant()?.toEpochMilli(),
        hours = Interval.AT_HOUR_8 or Interval.AT_HOUR_15,
        weekDays = Interval.ON_MONDAY or Interval.ON_FRIDAY
    )

    @Test
    fun matchesItsHoursAndDaysBetweenStartAndEnd() {
        val interval = interval(mondayAtEight.minusWeeks(1), mondayAtEight.plusWeeks(1))
        assertTrue(interval.matches(mondayAtEight))
        // Four days after the Monday is the Friday, and 15 is the second chosen hour, so this
        // moment matches.
        assertTrue(interval.matches(mondayAtEight.plusDays(4).withHour(15)))
        assertFalse(interval.matches(mondayAtEight.plusDays(1)))
        assertFalse(interval.matches(mondayAtEight.withHour(9)))
        // Two weeks later lies past the end, which is one week later, so the same Monday hour no
        // longer matches.
        assertFalse(interval.matches(mondayAtEight.plusWeeks(2)))
        assertFalse(interval.matches(mondayAtEight.minusWeeks(2)))
        assertTrue(interval(mondayAtEight.minusWeeks(1), null).matches(mondayAtEight.plusWeeks(10)))
    }

    @Test
    fun calendarRuleNamesDaysHoursAndEnd() {
        assertEquals("FREQ=DAILY;BYDAY=MO,FR;BYHOUR=8,15;WKST=MO", interval(mondayAtEight, null).iCalendarRrule)
        // Because the end is given in UTC, the expected UNTIL value, written with a Z suffix, does
        // not depend on the default zone.
        val end = ZonedDateTime.of(2027, 1, 31, 12, 0, 0, 0, ZoneId.of("UTC"))
        assertEquals("FREQ=DAILY;BYDAY=MO,FR;BYHOUR=8,15;UNTIL=20270131T120000Z;WKST=MO", interval(mondayAtEight, end).iCalendarRrule)
    }

    @Test
    fun calendarStartIsTheFirstSelectedHourOfTheStartDay() {
        // The start lies before the only chosen hour, 8. So DTSTART is expected on the same day,
        // with withHour setting the hour to 8.
        val start = ZonedDateTime.of(2025, 3, 3, 6, 30, 0, 0, zone)
        val dtstart = Interval(startDate = start.toInstant().toEpochMilli(), hours = Interval.AT_HOUR_8, weekDays = Interval.ON_MONDAY).iCalendarDtstart
        assertEquals(start.withHour(8).toInstant().toEpochMilli(), dtstart)
    }
}

/*
 * Computes a schedule from a count and a frequency. Daily spreads the count across hours 8 to 20;
 * weekly fixes a morning or evening hour and spreads the count across weekdays starting today.
 * init picks the branch, and the companion generators OR evenly stepped indices into bitmasks.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcelable
import androidx.annotation.StringRes

import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter

import org.threeten.bp.ZonedDateTime

import kotlinx.android.parcel.Parcelize

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Represents a manual calculated interval based on a x times a day/week in mornings or evenings
 *
 */
@Deprecated("No longer used in app - only kept only for db migration purposes")
@Parcelize
data class IntervalManual(
        val numberOption: NumberOption = NumberOption._1x,
        val frequencyOption: FrequencyOption = FrequencyOption.WEEKLY_EVENINGS,
        //To make it possible to configure starting date
        val today: ZonedDateTime = ZonedDateTime.now()
) : Interval(), Parcelable {

    companion object {

        fun generateHours(hourFrom: Int, hourTo: Int, numTimes: Int): Int {
            if (hourFrom < 0) {
                throw IllegalArgumentException("hourFrom < 0")
            } else if (hourTo > 23) {
                throw IllegalArgumentException("hourTo > 23")
            } else if (hourFrom >= hourTo) {
                throw IllegalArgumentException("hourFrom >= hourTo")
            } else if (numTimes <= 0) {
                throw IllegalArgumentException("number <= 0")
            }

            // The step divides the span by the number of gaps, capped at the span and never below
            // 1. From 8 to 20, 3 times gives 12/2 = 6, so 8, 14 and 20; 1 time gives 12, so only
            // 8.
            val step = (hourTo - hourFrom).toFloat() / Math.max(Math.min((hourTo - hourFrom).toFloat(), (numTimes - 1).toFloat()), 1f)
            var hours = 0
            for (n in 0 until numTimes) {
                // Capping and OR-ing make counts larger than the span harmless: 20 times over 8 to
                // 20 gives step 1 and just sets 8 through 20.
                val hour = Math.min((hourFrom + n * step).toInt(), hourTo)
                hours = hours or HOURS[hour]
            }
            return hours
        }

        /**
         * Calculate the weekday bitmask for a number of times per week
         */
        fun generateWeekDays(weekdayFrom: Int, numTimes: Int): Int {
            if (weekdayFrom < 0 || weekdayFrom > WEEKDAYS.size) {
                throw IllegalArgumentException("weekdayIdx out of bounds: $weekdayFrom")
            }

            // With seven entries, 2 times from index 3 gives step 3.5 and picks indices 3 and 6. A
            // numTimes of 0 or less skips the loop and returns 0.
            val step = WEEKDAYS.size.toFloat() / Math.min(WEEKDAYS.size.toFloat(), numTimes.toFloat())
            var weekDays = 0
            for (n in 0 until numTimes) {
                // The modulo wraps indices past the end back to the start, so times beyond the
                // entry count set the same bits again.
                weekDays = weekDays or WEEKDAYS[((weekdayFrom + n * step).toInt() % WEEKDAYS.size)]
            }
            return weekDays
        }
    }

    enum class NumberOption(@StringRes private val text: Int, internal val numTimes: Int) : EnumAdapter.Item {
        _1x(R.string.interval_manual_1x, 1),
        _2x(R.string.interval_manual_2x, 2),
        _3x(R.string.interval_manual_3x, 3),
        _4x(R.string.interval_manual_4x, 4),
        _5x(R.string.interval_manual_5x, 5),
        _6x(R.string.interval_manual_6x, 6);

        override fun getItemText(): Int = text
    }

    enum class FrequencyOption(@StringRes private val text: Int) : EnumAdapter.Item {

        DAILY(R.string.interval_manual_daily),
        WEEKLY_MORNINGS(R.string.interval_manual_weekly_mornings),
        WEEKLY_EVENINGS(R.string.interval_manual_weekly_evenings);

        override fun getItemText(): Int = text
    }

    init {
        // Today's weekday anchors the weekly spread; only the weekly branches use it.
        val weekdayIdx = Interval.weekdayIdxFrom(today.toLocalDate())
        when (frequencyOption) {
            FrequencyOption.DAILY -> {
                hours = generateHours(8, 20, numberOption.numTimes)
                weekDays = 255
            }
            FrequencyOption.WEEKLY_MORNINGS -> {
                hours = IntervalDaily.Option.MORNING.hour
                weekDays = generateWeekDays(weekdayIdx, numberOption.numTimes)
            }
            FrequencyOption.WEEKLY_EVENINGS -> {
                hours = IntervalDaily.Option.EVENING.hour
                weekDays = generateWeekDays(weekdayIdx, numberOption.numTimes)
            }
        }
    }

    /**
     * Use for parsing db access
     */
    constructor(hours: Int, weekdays: Int) : this() {
        // this() already ran init with the default options and the current date; these stored
        // values replace its result, so the option fields no longer describe them.
        this.hours = hours
        this.weekDays = weekdays

    }

}

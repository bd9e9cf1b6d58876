package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import org.threeten.bp.LocalTime

/**
 * Takes a dose every [intervalInHours] hours from [startHour] to [endHour] (both included), every day.
 */
@Parcelize
data class IntervalFromTo(
    var startHour: Int = 0,
    var endHour: Int = 0,
    var intervalInHours: Int = 1
) : Interval(), Parcelable {

    /**
     * Sets hours from the range and the step, and weekDays to all days; call it after changing the range.
     */
    fun fillHours(): IntervalFromTo {
        var mask = 0
        for (hour in startHour..endHour step intervalInHours.coerceAtLeast(1)) {
            mask = mask or HOURS[hour]
        }
        hours = mask
        weekDays = ALL_WEEKDAYS
        return this
    }

    fun locatStartHour(): LocalTime = LocalTime.of(startHour, 0)

    fun localEndHour(): LocalTime = LocalTime.of(endHour, 0)
}

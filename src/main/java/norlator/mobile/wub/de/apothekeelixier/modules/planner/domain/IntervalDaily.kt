/*
 * Models a once-a-day schedule in which a chosen Option sets the inherited hours and weekDays,
 * either from a preset hour or from a manual value. Every setter rewrites option, weekDays and
 * hours together, and hourOfDay reads the hour back out of that mask. The Parceler puts the stored
 * values back over the ones the constructor derived.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter

import org.threeten.bp.LocalTime

import kotlinx.android.parcel.Parceler
import kotlinx.android.parcel.Parcelize

import mobile.wub.de.SertuernerApothekeEverswinkel.R

@Parcelize
data class IntervalDaily(
    //To calculate hours & weekdays
    var option: Option = Option.MORNING
) : Interval(), Parcelable {

    enum class Option(@StringRes val text: Int, val hour: Int) : EnumAdapter.Item {
        MORNING(R.string.interval_daily_morning, Interval.AT_HOUR_8),
        MIDDAY(R.string.interval_daily_midday, Interval.AT_HOUR_13),
        EVENING(R.string.interval_daily_evening, Interval.AT_HOUR_18),
        NIGHT(R.string.interval_daily_night, Interval.AT_HOUR_22),
        MANUAL(R.string.interval_daily_manual, 0);

        override fun getItemText(): Int = text

        companion object {
            /**
             * Returns the first option whose hour equals the given value exactly; any other value,
             * including 0, yields MANUAL.
             */
            fun forHour(hour: Int): Option {
                Option.values().forEach {
                    if (hour == it.hour) {
                        return it
                    }
                }

                return MANUAL
            }
        }
    }

    init {
        // MANUAL has no preset hour, so the existing values are kept; with the default MORNING,
        // this is what fills hours.
        if (option != Option.MANUAL) {
            setHourOption(option)
        }
    }

    constructor(hours: Int) : this() {
        // this() has already run init with MORNING, so these manual values overwrite that preset.
        setManualOption(hours)
    }

    /**
     * Sets hours & weekdays from one of the enum's hour options
     */
    fun setHourOption(option: Option) {
        if (option == Option.MANUAL) {
            throw IllegalArgumentException("No hour specified for manual input!")
        }

        this.option = option
        this.weekDays = 255
        this.hours = option.hour
    }

    fun setManualOption(hours: Int) {
        this.option = Option.MANUAL
        this.weekDays = 255
        this.hours = hours
    }

    fun setMaualAtLocalTime(localTime: LocalTime) {
        this.option = Option.MANUAL
        this.weekDays = 255
        this.hours = HOURS[localTime.hour]
    }

    val hourOfDay: Int
        get() = Interval.HOURS.indices.firstOrNull { HOURS[it] and hours != 0 } ?: 0

    companion object : Parceler<IntervalDaily> {
        override fun IntervalDaily.write(parcel: Parcel, flags: Int) {
            parcel.writeString(option.name)
            parcel.writeInt(hours)
            parcel.writeInt(weekDays)
        }

        override fun create(parcel: Parcel): IntervalDaily {
            // Reads must follow the order of write: name, then hours, then weekDays. Building the
            // object runs init first, and the parcel values then overwrite its preset; a null or
            // unknown name throws.
            val interval = IntervalDaily(Option.valueOf(parcel.readString()!!))
            interval.hours = parcel.readInt()
            interval.weekDays = parcel.readInt()
            return interval
        }
    }

}

/*
 * Models an hourly schedule over a fixed daytime window: init copies the chosen Option's hour mask
 * into the inherited hours and sets weekDays once.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcelable
import androidx.annotation.StringRes

import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter

import kotlinx.android.parcel.Parcelize

import mobile.wub.de.SertuernerApothekeEverswinkel.R

@Parcelize
data class IntervalHourly(

    //To calculate hours & weekdays
    var option: Option = Option.FROM_6_TO_20

) : Interval(), Parcelable {

    companion object {

        // hour bitmask for every hour from 8 to 20 o'clock
        private val HOURS_FROM_8_TO_20 = 2096896
    }

    enum class Option(@StringRes private val text: Int, val hours: Int) : EnumAdapter.Item {
        /**
         * Each option ORs extra hour flags onto the shared mask, widening the window at the
         * morning end, the evening end or both.
         */
        FROM_6_TO_20(R.string.stundlich_6_20, HOURS_FROM_8_TO_20 or Interval.AT_HOUR_6 or Interval.AT_HOUR_7),
        FROM_8_TO_20(R.string.stundlich_8_20, HOURS_FROM_8_TO_20),
        FROM_6_TO_22(R.string.stundlich_6_22, HOURS_FROM_8_TO_20 or Interval.AT_HOUR_6 or Interval.AT_HOUR_7 or Interval.AT_HOUR_21 or Interval.AT_HOUR_22),
        FROM_8_TO_22(R.string.stundlich_8_22, HOURS_FROM_8_TO_20 or Interval.AT_HOUR_21 or Interval.AT_HOUR_22);

        override fun getItemText(): Int = text

    }

    init {
        // This runs only at construction, so assigning option later leaves hours unchanged.
        this.hours = option.hours
        this.weekDays = 255
    }
}

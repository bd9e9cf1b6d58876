/*
 * Describes when and how much of a medication is taken: a start and optional end in epoch
 * milliseconds, a bit mask of hours of the day, a bit mask of weekdays, a meal restriction and a
 * dosage. The companion holds the single-bit flags and converts dates and times into them, while
 * matches, matchesHour and matchesWeekDay test flags against the masks. The same masks are turned
 * into hour lists for day plans and into an iCalendar RRULE and DTSTART. Instances travel through
 * Parcel, with writeToParcel and CREATOR sharing one fixed field order.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcel
import android.os.Parcelable

import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

import mobile.wub.de.SertuernerApothekeEverswinkel.R

import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

import kotlin.annotation.AnnotationRetention

open class Interval constructor(
        var startDate: Long = 0,
        var endDate: Long? = null,
        @Hours var hours : Int = 0,
        @WeekDays var weekDays : Int = 0,
        var restrictionOption: RestrictionOption = RestrictionOption.NO_RESTRICTION,
        var dosage : Double? = null,
        var dosageUnit : String = ""
) : Parcelable{

    /**
     * Source-only markers showing which constants belong in hours and which in weekDays; they are
     * not kept at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Hours

    @Retention(AnnotationRetention.SOURCE)
    annotation class WeekDays

    companion object {

        /**
         * Weekday flags use bits 0 to 6, Monday first, matching the indices returned by
         * weekdayIdxFrom.
         */
        @WeekDays const val ON_MONDAY = 1 shl 0
        @WeekDays const val ON_TUESDAY = 1 shl 1
        @WeekDays const val ON_WEDNESDAY = 1 shl 2
        @WeekDays const val ON_THURSDAY = 1 shl 3
        @WeekDays const val ON_FRIDAY = 1 shl 4
        @WeekDays const val ON_SATURDAY = 1 shl 5
        @WeekDays const val ON_SUNDAY = 1 shl 6
        /**
         * 255 sets bits 0 to 7, so it includes every day flag above.
         */
        @WeekDays const val ALL_WEEKDAYS = 255

        /**
         * Hour flags use bit n for hour n of the day, from 0 to 23.
         */
        @Hours const val AT_HOUR_0 = 1 shl 0
        @Hours const val AT_HOUR_1 = 1 shl 1
        @Hours const val AT_HOUR_2 = 1 shl 2
        @Hours const val AT_HOUR_3 = 1 shl 3
        @Hours const val AT_HOUR_4 = 1 shl 4
        @Hours const val AT_HOUR_5 = 1 shl 5
        @Hours const val AT_HOUR_6 = 1 shl 6
        @Hours const val AT_HOUR_7 = 1 shl 7
        @Hours const val AT_HOUR_8 = 1 shl 8
        @Hours const val AT_HOUR_9 = 1 shl 9
        @Hours const val AT_HOUR_10 = 1 shl 10
        @Hours const val AT_HOUR_11 = 1 shl 11
        @Hours const val AT_HOUR_12 = 1 shl 12
        @Hours const val AT_HOUR_13 = 1 shl 13
        @Hours const val AT_HOUR_14 = 1 shl 14
        @Hours const val AT_HOUR_15 = 1 shl 15
        @Hours const val AT_HOUR_16 = 1 shl 16
        @Hours const val AT_HOUR_17 = 1 shl 17
        @Hours const val AT_HOUR_18 = 1 shl 18
        @Hours const val AT_HOUR_19 = 1 shl 19
        @Hours const val AT_HOUR_20 = 1 shl 20
        @Hours const val AT_HOUR_21 = 1 shl 21
        @Hours const val AT_HOUR_22 = 1 shl 22
        @Hours const val AT_HOUR_23 = 1 shl 23
        /**
         * -1 sets every bit, so any hour flag tests as matched.
         */
        @Hours const val ALL_HOURS = -1

        /**
         * Indexed by hour of day, so HOURS[14] is 1 shl 14.
         */
        val HOURS = intArrayOf(AT_HOUR_0, AT_HOUR_1, AT_HOUR_2, AT_HOUR_3, AT_HOUR_4, AT_HOUR_5,
                AT_HOUR_6, AT_HOUR_7, AT_HOUR_8, AT_HOUR_9, AT_HOUR_10, AT_HOUR_11,
                AT_HOUR_12, AT_HOUR_13, AT_HOUR_14, AT_HOUR_15, AT_HOUR_16, AT_HOUR_17,
                AT_HOUR_18, AT_HOUR_19, AT_HOUR_20, AT_HOUR_21, AT_HOUR_22, AT_HOUR_23)

        val WEEKDAYS = intArrayOf(ON_MONDAY, ON_TUESDAY, ON_WEDNESDAY, ON_THURSDAY, ON_FRIDAY, ON_SATURDAY, ON_SUNDAY)

        /**
         * Reads fields in exactly the order writeToParcel writes them; each nullable Long or
         * Double is preceded by an int that is non-zero when a value follows. An unknown
         * restriction name makes valueOf throw.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<Interval> {
            override fun createFromParcel(parcel: Parcel) =
                    Interval(
                            parcel.readLong(),
                            if(parcel.readInt() != 0) parcel.readLong() else null,
                            parcel.readInt(),
                            parcel.readInt(),
                            RestrictionOption.valueOf(parcel.readString()!!),
                            if(parcel.readInt() != 0) parcel.readDouble() else null,
                            parcel.readString()!!
                    )

            override fun newArray(size: Int) = arrayOfNulls<Interval>(size)
        }

        /**
         * Maps a date to its weekday flag; a Wednesday gives index 2 and flag 4.
         */
        fun weekdayFrom(date: LocalDate) : Int {
            val idx: Int = weekdayIdxFrom(date)
            return WEEKDAYS[idx]
        }

        /**
         * Minutes are ignored, so 14:30 gives 1 shl 14; localTimeToBitFlag computes the same
         * value.
         */
        fun hourFrom(time : LocalTime) : Int{
            return HOURS[time.hour]
        }

        fun localTimeToBitFlag(localTime: LocalTime): Int{
            return HOURS[localTime.hour]
        }

        /**
         * Returns a time only when lt equals a single hour flag: 256 gives 08:00, while 0 or 256
         * and 512 combined give null.
         */
        fun timeBitflagToLocalTime(lt: Int): LocalTime?{
            for (hour in HOURS.indices) {
                if(lt == HOURS[hour])
                    return LocalTime.of(hour, 0)
            }
            return null
        }

        fun weekdayIdxFrom(date: LocalDate): Int {
            return when(date.dayOfWeek){
                DayOfWeek.MONDAY -> 0
                DayOfWeek.TUESDAY -> 1
                DayOfWeek.WEDNESDAY -> 2
                DayOfWeek.THURSDAY -> 3
                DayOfWeek.FRIDAY -> 4
                DayOfWeek.SATURDAY -> 5
                DayOfWeek.SUNDAY -> 6
            }
        }
    }

    /**
     * Each option carries a string resource id that EnumAdapter shows; parcels store the
     * constant's name, not the id.
     */
    enum class RestrictionOption(private val text: Int) : EnumAdapter.Item {
        NO_RESTRICTION(R.string.reminder_restriction_no_restriction),
        BEFORE_THE_MEAL(R.string.reminder_restriction_before_the_meal),
        DURING_THE_MEAL(R.string.reminder_restriction_during_the_meal),
        AFTER_THE_MEAL(R.string.reminder_restriction_after_the_meal);

        override fun getItemText(): Int = text
    }

    constructor(copy: Interval): this(
            copy.startDate,
            copy.endDate,
            copy.hours,
            copy.weekDays,
            copy.restrictionOption,
            copy.dosage,
            copy.dosageUnit
    )

    override fun describeContents() = 0

    /**
     * Dosage 1.5 with unit mg gives "1.5 mg"; a null dosage gives an empty string.
     */
    val dosageText : String get() {
        return if (dosage == null) "" else "${dosage.toString()} $dosageUnit"
    }

    /**
     * Null unless exactly one hour is selected, as timeBitflagToLocalTime only accepts single
     * flags.
     */
    val selectedLocalHour
        get() = timeBitflagToLocalTime(this.hours)

    /**
     * Monday and Wednesday at hours 8 and 20 with no end give
     * FREQ=DAILY;BYDAY=MO,WE;BYHOUR=8,20;WKST=MO. UNTIL is the end formatted in UTC with a Z
     * suffix, and parts with no selection are left out.
     */
    val iCalendarRrule: String get(){
        val untilDate = endDate?.let { dtString ->
            val format = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneId.of("UTC"))
            format.format(Instant.ofEpochMilli(dtString)) + "Z"
        }

        val byDay = this.selectDays()
        val byHour = this.selectHours()
        val rrule = buildList<String> {
            add("FREQ=DAILY")
            if (byDay != null) add("BYDAY=$byDay")
            if (byHour != null) add("BYHOUR=$byHour")
            if (untilDate != null) add("UNTIL=$untilDate")
            add("WKST=MO")
        }.joinToString(";")

        AppLog.d(null, "Rrule: $rrule")

        return rrule
    }

    /**
     * Finds the first reminder moment at or after startDate, read in the default zone.
     */
    val iCalendarDtstart: Long get() {
        val timeNow = LocalDateTime.now()
        var startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.startDate), ZoneId.systemDefault())
        var hoursIdx = -1
        val isToday = startDate
                .toLocalDate()
                .isEqual(timeNow.toLocalDate())

        // Pick the lowest selected hour; when startDate falls on today's date, only hours after
        // the current hour count, so at 09:40 a mask of hours 8 and 20 picks 20.
        run {
            var flag = 1 shl 0
            for (hourIdx in 0 until 24) {
                if (flag and this.hours == 0) {
                    flag = flag shl 1
                    continue
                }
                if ((!isToday) || (hourIdx > timeNow.hour)) {
                    hoursIdx = hourIdx
                    break
                }
                flag = flag shl 1
            }
        }

        // No hour qualified, so use the earliest selected hour on the next selected weekday. At
        // least one of bits 0 to 23 must be set, or withHour below receives -1 and throws.
        if (hoursIdx == -1){
            val weekdayStartIdx: Int
            var days = 1
            var hourFlag = 1 shl 0
            var i: Int
            weekdayStartIdx = weekdayIdxFrom(startDate.toLocalDate())

            i = 0
            while (i < 24) {
                if (hourFlag and this.hours == 0) {
                    hourFlag = hourFlag shl 1
                    i++
                    continue
                }
                hoursIdx = i
                break
            }

            // count the days until the next selected weekday after the start day
            i = weekdayStartIdx + 1
            // days starts at 1 and grows for each unselected weekday, wrapping past Sunday.
            // Starting Monday with Monday and Thursday selected gives 3; with only the start day
            // selected the loop returns to it and gives 7.
            while (i % 7 != weekdayStartIdx) {
                if (i >= 7) i -= 7
                if (WEEKDAYS[i] and this.weekDays != 0)
                    break
                days++
                i++
            }
            startDate = startDate.plusDays(days.toLong())
        }

        // withHour keeps startDate's minutes and seconds and replaces only the hour.
        startDate = startDate.withHour(hoursIdx)
        AppLog.d(null, "Start date calc: ${startDate.toString()}")

        return startDate.toInstant().toEpochMilli()
    }

    /**
     * True when the time's hour and weekday flags are both in the masks and its epoch millis lie
     * between startDate and endDate inclusive; a null endDate leaves the range open. Monday 08:45
     * matches a Monday interval at hour 8.
     */
    fun matches(zdt: ZonedDateTime): Boolean {

        val hour = hourFrom(zdt.toLocalTime())
        val weekday = weekdayFrom(zdt.toLocalDate())
        val millis = zdt.toInstant().toEpochMilli()

        val matchesHour = ((this.hours and hour) == hour)
        val matchesDay = ((this.weekDays and weekday) == weekday)
        val dateBeforeEnd = if (endDate != null) (millis <= endDate!!) else true
        val dateAfterStart = (millis >= startDate)

        return (matchesHour && matchesDay && dateBeforeEnd && dateAfterStart)
    }

    /**
     * Every bit of the argument must be in the mask, so 0 always matches and a combined flag needs
     * all of its bits.
     */
    fun matchesHour(hour: Int) : Boolean{
        return ((this.hours and hour) == hour)
    }

    fun matchesWeekDay(weekDay: Int) : Boolean{
        return ((this.weekDays and weekDay) == weekDay)
    }

    /**
     * Day codes come out Monday first and comma-separated; null when none of bits 0 to 6 is set.
     */
    fun selectDays(): String? {
        val days = buildList<String> {
            if (weekDays and ON_MONDAY != 0) add("MO")
            if (weekDays and ON_TUESDAY != 0) add("TU")
            if (weekDays and ON_WEDNESDAY != 0) add("WE")
            if (weekDays and ON_THURSDAY != 0) add("TH")
            if (weekDays and ON_FRIDAY != 0) add("FR")
            if (weekDays and ON_SATURDAY != 0) add("SA")
            if (weekDays and ON_SUNDAY != 0) add("SU")
        }

        return if (days.isEmpty()) null else days.joinToString(",")
    }

    /**
     * Lists selected hours in ascending order, as used for the BYHOUR part, or null when none is
     * set.
     */
    fun selectHours(): String? {
        var flag = 1
        val hours = buildList<Int> {
            for (hourIdx in HOURS.indices) {
                if (flag and this@Interval.hours != 0)
                    add(hourIdx)
                flag = flag shl 1
            }
        }

        return if(hours.isEmpty()) null else hours.joinToString(",")
    }

    /**
     * Same walk as selectHours, but returns the hour numbers as a list.
     */
    fun selectHoursToDayPlan(): MutableList<Int>?{
        var flag = 1
        val hours = mutableListOf<Int>()
        for (hourIdx in HOURS.indices) {
            if (flag and this.hours != 0){
                hours.add(hourIdx)
            }
            flag = flag shl 1
        }
        return if (hours.isEmpty()) null else hours
    }

    /**
     * Requires at least one selected hour because of the !! on selectHoursToDayPlan; hours come
     * out as whole-hour times in ascending order.
     */
    fun selectLocalTimesToDayilyPlan(): List<LocalTime>{
        val hours = mutableListOf<LocalTime>()
        val selectHours = this.selectHoursToDayPlan()!!
        selectHours.forEach { hour ->
            hours.add(LocalTime.of(hour, 0))
        }
        return hours
    }

    /**
     * Prints the selected hours, such as "Hours[8,20]"; deleteCharAt drops the last character, the
     * trailing comma when any hour is set.
     */
    override fun toString() = buildString {
        append("Hours[")
        for (hourIdx in HOURS.indices) {
            if ((HOURS[hourIdx] and this@Interval.hours) == 0)
                continue
            append(hourIdx).append(",")
        }
        deleteCharAt(length - 1).append("]")
    }

    /**
     * Write order must stay in step with CREATOR: start, end flag and value, hours, weekDays,
     * restriction name, dosage flag and value, unit.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startDate)
        endDate?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeInt(hours)
        parcel.writeInt(weekDays)
        parcel.writeString(restrictionOption.name)
        dosage?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(dosageUnit)
    }

}

/*
 * Reads a reminder's stored interval list and rewrites it into another interval form when its
 * shape allows. The list is decoded once in the constructor and is then only read by the two
 * convert helpers. Callers run convert() first, then read isUnsupported(), isConverted() and
 * encodeIntervals(). Before convert(), or when the list mixes hourly and daily intervals, both
 * flags stay false and encodeIntervals() returns null.
 */
package norlator.mobile.wub.de.apothekeelixier.persistence

import androidx.annotation.PluralsRes
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalHourly
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalManual

data class ReminderConverter(val id: Long, private val data: String) {

    private val persister = GsonPersisterIntervalList
    /**
     * Decoding runs during construction. If decodeIntervalsFromString returns null, the !! throws
     * a NullPointerException here rather than in convert().
     */
    private val intervals: MutableList<Interval> = persister.instance().decodeIntervalsFromString(data)!!.toMutableList()
    private var convertedIntervals: List<Interval>? = null
    private var unsupported = false
    private var converted = false

    private fun convertDaily() {
        // Up to four daily intervals are accepted. With five or more the reminder is marked
        // unsupported and convertedIntervals stays null.
        if (intervals.size > 4) {
            unsupported = true
            return
        }
        // The intervals are sorted with IntervalDailyComparator, and each element is passed to
        // applyDailyRules and kept as the same object.
        convertedIntervals = intervals.filterIsInstance<IntervalDaily>().sortedWith(IntervalDailyComparator()).map {
            return@map it.also {
                applyDailyRules(it)
            }
        }
        converted = true
    }

    private fun convertHourly() {
        // Exactly one hourly interval is accepted, and it becomes one IntervalFromTo.
        if (intervals.size != 1) {
            unsupported = true
            return
        }
        converted = true
        convertedIntervals = intervals.filterIsInstance<IntervalHourly>().map { hourly ->
            IntervalFromTo().apply {
                applyHourlyTo(this, hourly)

                // The option sets the start and end hours given to setRange. For example,
                // FROM_8_TO_22 passes 8 and 22.
                when (hourly.option) {
                    IntervalHourly.Option.FROM_6_TO_20 -> setRange(this, 6, 20)
                    IntervalHourly.Option.FROM_6_TO_22 -> setRange(this, 6, 22)
                    IntervalHourly.Option.FROM_8_TO_20 -> setRange(this, 8, 20)
                    IntervalHourly.Option.FROM_8_TO_22 -> setRange(this, 8, 22)
                }
            }.fillHours()
        }
    }

    fun convert() {
        // Manual reminders cannot be converted
        if (intervals.any { it is IntervalManual }) {
            unsupported = true
            return
        }

        when {
            // An empty list passes both all() checks. The hourly branch comes first and marks it
            // unsupported, because its size 0 is not 1.
            intervals.all { it is IntervalHourly } -> convertHourly()
            intervals.all { it is IntervalDaily } -> convertDaily()
        }
    }

    fun encodeIntervals(): String? =
        convertedIntervals?.let {
            persister.instance().encodeIntervalsToString(it)
        }

    fun isUnsupported() = unsupported
    fun isConverted() = converted

    companion object {
        /**
         * This is true only for a non-null item of type DRUG whose drug's package unit equals
         * "Stück". A null drug gives false.
         */
        fun isPieceDrug(item: Item?): Boolean = item != null && item.itemType == Item.ItemType.DRUG && "Stück" == item.drug?.packageUnit

        /** The plural word of the item's doses: tablets for piece drugs, doses otherwise. */
        @PluralsRes
        fun unitFor(item: Item?): Int = if (isPieceDrug(item)) R.plurals.tablets_plural else R.plurals.dosage_plural
    }

}

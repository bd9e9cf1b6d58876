package norlator.mobile.wub.de.apothekeelixier.persistence

import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalHourly

/**
 * Orders daily intervals by their first hour, so converted slots run from morning to night.
 */
class IntervalDailyComparator : Comparator<IntervalDaily> {
    override fun compare(first: IntervalDaily, second: IntervalDaily): Int = first.hourOfDay.compareTo(second.hourOfDay)
}

/**
 * The current form keeps every part-of-day slot as a manual hour: a preset option becomes MANUAL at its own hour.
 */
internal fun applyDailyRules(interval: IntervalDaily) {
    if (interval.option != IntervalDaily.Option.MANUAL) {
        interval.setManualOption(interval.hours)
    }
}

/**
 * Copies dates, meal restriction and dosage of the old hourly interval; old hourly reminders were every hour.
 */
internal fun applyHourlyTo(target: IntervalFromTo, source: IntervalHourly) {
    target.startDate = source.startDate
    target.endDate = source.endDate
    target.restrictionOption = source.restrictionOption
    target.dosage = source.dosage
    target.dosageUnit = source.dosageUnit
    target.intervalInHours = 1
}

internal fun setRange(target: IntervalFromTo, startHour: Int, endHour: Int) {
    target.startHour = startHour
    target.endHour = endHour
}

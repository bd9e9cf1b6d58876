package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule

import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.DayPlanItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.DosageSlot
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.EmptyDayPlanItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.ReminderItem

import io.reactivex.functions.Function

import org.threeten.bp.LocalTime

/**
 * Maps a list of [Reminder] to:
 * - a list of reminders ([ReminderItem]) and
 * - a day plan ([DayPlanItem]).
 *
 *
 * For every reminder the day plan covers 48 half hours, filled with [DosageSlot]s where a dosage
 * starts and [EmptyDayPlanItem]s otherwise. */
internal class ScheduleMapper(private val fallbackDosage: String) : Function<List<Reminder>, Pair<List<ReminderItem>, List<DayPlanItem>>> {

    override fun apply(reminders: List<Reminder>): Pair<List<ReminderItem>, List<DayPlanItem>> {
        val remindersList = reminders.map { ReminderItem(it) }
        val flatDayPlan = mutableListOf<DayPlanItem>()

        val now = LocalTime.now()
        // half hour of the day the current time falls into: hour * 2 + (0 or 1)
        val startOffsetIn30Min = now.hour * 2 + if (now.minute > 29) 1 else 0

        // Each reminder adds its own block of cells to the same flat list, one block after
        // another.
        reminders.forEach { reminder ->
            // one Triple(start half hour, duration in half hours, dosage) per hour of every interval
            val timeInstances = reminder
                    .intervalList
                    .filterNotNull()
                    .map { interval ->
                        val dosage = if (interval.dosage != null) interval.dosageText else fallbackDosage

                        // Throws if an interval has no hour selection. For example, hour 8 becomes
                        // Triple(16, 2, dosage), which covers half hours 16 and 17.
                        interval.selectHoursToDayPlan()!!.map { hour -> Triple(hour * 2, 2, dosage) }
                    }
                    .flatten()

            var halfHour = 0
            do {
                // The first match wins, so an hour listed twice yields a single slot.
                val timeInstance = timeInstances.find { it.first == halfHour }
                if (timeInstance != null) {
                    val (startHalfHour, duration, dosage) = timeInstance

                    // case: the current time falls inside this slot
                    val bodyIsVisible = startHalfHour <= startOffsetIn30Min && startOffsetIn30Min < (startHalfHour + duration)

                    flatDayPlan += DosageSlot(
                            durationIn30Minutes = duration,
                            dosage = dosage,
                            pausedAt = if (bodyIsVisible) startOffsetIn30Min - startHalfHour else null
                    )
                    // Starts are even and every duration is 2, so a slot at hour 23 ends exactly
                    // at 48 and the loop never overshoots.
                    halfHour += duration
                } else {
                    flatDayPlan += EmptyDayPlanItem
                    halfHour++
                }
            } while (halfHour < 48)
        }

        return remindersList to flatDayPlan
    }
}

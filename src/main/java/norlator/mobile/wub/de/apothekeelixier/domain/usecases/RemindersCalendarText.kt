/*
 * Builds a plain-text export of all reminders for the calendar destination. It fetches the
 * reminder list items, formats each one as a block and joins the blocks with blank lines. The text
 * is returned as a calendar text result titled "Reminders". Each block holds the drug name, start
 * date and end date on one line, then a time-range line and a dosage line for every interval.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.ui.developer.CalendarExportResult
import norlator.mobile.wub.de.apothekeelixier.ui.developer.ExportDestination
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersListItemsUseCase

import io.reactivex.Single

import java.text.SimpleDateFormat
import java.util.Locale

class RemindersCalendarText(
    private val reminderItemsUseCase: GetAllRemindersListItemsUseCase
) : IoMainSingle0<CalendarExportResult> {

    override fun unscheduledStream(): Single<CalendarExportResult> {
        // An empty reminder list still yields a result, with empty export text.
        return reminderItemsUseCase.execute().map { reminders ->
            val exportText = reminders.joinToString(separator = "\n\n") { item ->
                formatListItem(item)
            }
            CalendarExportResult.CalendarTextResult(
                ExportDestination.CalendarDestination,
                "Reminders",
                exportText
            )
        }
    }

    private fun formatListItem(item: DrugListItem): String {
        val reminder = item.reminder
        return buildString {
            append(item.item.drug?.name)
            append(' ')
            // A missing start or end date becomes an empty string, but the separating spaces are
            // still written, so the line layout stays fixed.
            append(reminder?.startDate?.let { dateFormat.format(it) }.orEmpty())
            append(' ')
            append(reminder?.endDate?.let { dateFormat.format(it) }.orEmpty())
            append('\n')
            append(
                buildIntervalsText(
                    reminder?.intervalList,
                )
            )
        }
    }

    private fun buildIntervalsText(intervals: List<Interval?>?): String {
        // The fold writes a newline only between intervals, so the text has no trailing newline,
        // and null intervals are dropped first. Example: one interval starting at 08:00 with no
        // end date gives "08:00 - " and then the dosage and unit on the next line.
        return intervals.orEmpty().filterNotNull().fold("") { acc, interval ->
            buildString {
                append(acc)
                if (acc.isNotEmpty()) {
                    append('\n')
                }
                append(
                    timeFormat.format(
                        interval.startDate,
                    )
                )
                append(" - ")
                append(
                    interval.endDate?.let { timeFormat.format(it) }.orEmpty()
                )
                append('\n')
                append(interval.dosage)
                append(' ')
                append(interval.dosageUnit)
            }
        }
    }

    companion object {
        /**
         * Locale.ROOT makes the output independent of the device language. Neither format sets a
         * time zone, so times follow the device's default zone.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.ROOT)
    }
}

/*
 * Mirrors a ReminderSchedule into the system calendar through the calendar content provider.
 * syncSchedule deletes every event tagged with this app's package and picks a calendar. It turns
 * deduplicated reminder events and supply-low events into ContentValues via the converter, then
 * bulk inserts them in batches. After that, addDefaultReminders gives an alarm reminder to each
 * event the calendar lists under the package. Both insert phases report through one progress
 * callback that adds up a running count against a fixed total, and the callback receives a
 * CancelFlag that ends the current batch loop.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications

import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderEvent
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderSchedule
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.SupplyLowEvent
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Writes the reminder schedule as events into the system calendar
 */
class CalendarReminderSync(
        private val app : Application,
        private val contentResolver : ContentResolver,
        private val packageName : String,
        private val preferedCalendarRetriever : CalendarIdRetriever,
        private val toContentValuesConverter : ContentValuesConverter
) {

        /**
         * Each bulkInsertInBatches call gets its own flag. The progress callback sets it, and the
         * loop checks it before taking each further value.
         */
        class CancelFlag {
                private var cancelled = false
                fun cancel() {
                        cancelled = true
                }

                fun isCancelled() = cancelled
        }

        /* Inserts the values in batches, reports the size of each inserted batch
        and stops early once the flag was cancelled */
        private fun bulkInsertInBatches(
                uri : Uri,
                contentValues : Collection<ContentValues>,
                batchSize : Int = 1000,
                onProgress : ((Int, CancelFlag) -> Unit)? = null
        ) : Int {
                val cancelFlag = CancelFlag()
                var inserted = 0

                val pending = contentValues.iterator()
                val batch = ArrayList<ContentValues>()
                while (pending.hasNext() && !cancelFlag.isCancelled()) {
                        // A full batch is flushed only when another value arrives. With batchSize
                        // 1000 and 2500 values, the inserts are 1000, 1000 and then 500 after the
                        // loop, and exactly 1000 values go alone into the final insert. An empty
                        // collection inserts nothing, never calls onProgress and returns 0.
                        if (batch.size >= batchSize) {
                                val batchResult = contentResolver.bulkInsert(uri, batch.toTypedArray())
                                batch.clear()
                                // The count is what bulkInsert reports, which may be fewer rows
                                // than the batch held.
                                inserted += batchResult
                                onProgress?.invoke(batchResult, cancelFlag) ?: Unit
                        }
                        batch += pending.next()
                }

                // After a cancel in onProgress, the loop has already buffered one more value, and
                // this insert skips it.
                if (batch.isNotEmpty() && !cancelFlag.isCancelled()) {
                        val insertResult = contentResolver.bulkInsert(uri, batch.toTypedArray()) //Skipped when cancelled
                        onProgress?.invoke(insertResult, cancelFlag) ?: Unit
                        inserted += insertResult
                }
                return inserted
        }


        /**
         * Gives every reminder event the same generic title and keeps the input order, producing
         * one ContentValues per event.
         */
        fun buildReminderValues(
                reminders : Collection<ReminderEvent>,
                calendarId : Long) =
                reminders.map {
                        toContentValuesConverter.convert(
                                startMillis(it),
                                endMillis(it),
                                calendarId,
                                app.getString(R.string.reminder_syscal_generic_title))
                }


        fun buildSupplyLowValues(
                supplyLowReminders : Collection<SupplyLowEvent>,
                calendarId : Long
        ) = supplyLowReminders.map {
                toContentValuesConverter.convert(
                        supplyStartMillis(it),
                        supplyEndMillis(it),
                        calendarId,
                        app.getString(R.string.reminder_syscal_drug_low_title))
        }

        private val ReminderEvent.startDate get() = dateTime

        private val SupplyLowEvent.startDate get() = dateTime

        /**
         * Reminder appears from start time till +1 hour
         */
        private fun startMillis(reminder: ReminderEvent) : Long = reminder.startDate.toEpochMilli()

        private fun supplyStartMillis(reminder: SupplyLowEvent) : Long = reminder.startDate.toEpochMilli()

        /**
         * Appears for 1 hour
         */
        private fun endMillis(reminder: ReminderEvent)
                : Long = reminder.startDate.plus(1, org.threeten.bp.temporal.ChronoUnit.HOURS).toEpochMilli()


        private fun supplyEndMillis(reminder: SupplyLowEvent)
                : Long = reminder.startDate.plus(1, org.threeten.bp.temporal.ChronoUnit.HOURS).toEpochMilli()


        fun getCalendarId(): Long {
                return preferedCalendarRetriever.getCalendarId()
        }

        /**
         * Each event found gets a reminder with zero minutes and the alarm method, so it fires at
         * the event start. If the query returns null, nothing is inserted and onProgress is never
         * called.
         */
        fun addDefaultReminders(onProgress: ((Int, CancelFlag) -> Unit)?) {
                contentResolver.query(
                        Events.CONTENT_URI,
                        arrayOf(Events._ID),
                        "customAppPackage=?",
                        arrayOf(packageName),
                        null)?.use { cursor ->
                        val valuesArray = mutableListOf<ContentValues>()
                        while (cursor.moveToNext()) {
                                val eventId = cursor.getLong(0)
                                val values = ContentValues()
                                values.put(Reminders.EVENT_ID, eventId)
                                values.put(Reminders.MINUTES, 0)
                                values.put(Reminders.METHOD, Reminders.METHOD_ALARM)
                                valuesArray += values
                        }
                        val uri = Reminders.CONTENT_URI
                        val insertedReminders = bulkInsertInBatches(uri, valuesArray, onProgress = onProgress)
                        AppLog.i(this, "inserted remidners number $insertedReminders")
                }
        }

        fun syncSchedule(
                schedule: ReminderSchedule,
                onProgress: ((SyncProgress, CancelFlag) -> Unit)?) {
                // Deleting runs before the calendar check, so old events are removed even when
                // nothing new can be inserted.
                deleteOldEvents()
                val calendarId = getCalendarId()
                // NO_CALENDAR is treated as "no usable calendar"; nothing is inserted then.
                if (calendarId == CalendarIdRetriever.NO_CALENDAR) {
                        AppLog.w(this, "No calendar to sync with")
                        return
                }

                val supplyLowValues = buildSupplyLowValues(schedule.supplyLowEvents, calendarId)
                val reminders = schedule.reminderEvents

                // Reminders that share a dateTime collapse to the first one in input order: three
                // at 08:00 and one at 12:00 give two events.
                val singleReminders = reminders
                        .groupBy { it.dateTime }
                        .map { (_, list) -> list.first() }
                val reminderValues = buildReminderValues(singleReminders, calendarId)

                val allEvents = reminderValues + supplyLowValues
                // Every event also gets a default reminder, so both inserts count towards the progress
                val total = allEvents.size * 2
                // With 3 reminder events and 2 supply-low events, total is 10. processed reaches
                // it only when every insert succeeds and the reminder query finds exactly those 5
                // events.
                var processed = 0
                // A local function that captures processed, so counts from both insert phases add
                // up in one running total. Each phase creates its own CancelFlag, so cancelling
                // during the event inserts does not stop addDefaultReminders from running.
                fun reportProgress(inserted: Int, cancelFlag: CancelFlag) {
                        processed += inserted
                        onProgress?.invoke(SyncProgress(processed, total), cancelFlag)
                }
                bulkInsertInBatches(
                        Events.CONTENT_URI,
                        allEvents,
                        onProgress = ::reportProgress)
                addDefaultReminders(::reportProgress)
        }


        fun deleteOldEvents() {
                // Matches events in every calendar whose customAppPackage equals this package. The
                // deleted count is only logged.
                val deleted = contentResolver.delete(Events.CONTENT_URI, "customAppPackage=?", arrayOf(packageName))
                AppLog.i(this, "Deleted $deleted old entires")
        }
}

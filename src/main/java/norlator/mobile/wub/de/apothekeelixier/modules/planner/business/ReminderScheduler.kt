/*
 * Expands stored reminders into dated reminder events over a time window and records when
 * inventory items run low. buildSchedule clamps each reminder to the window, walks it day by day
 * and asks its Interval objects which weekdays and hours apply. Each in-range time yields a
 * ReminderEvent and, for stocked drugs with a dosage, a deferred ledger reservation. Reservations
 * run only after every reminder is walked, sorted by time, so the ledger is drawn down
 * chronologically across all reminders.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.usecases.DrugInventory
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval

import io.reactivex.Single

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

class ReminderScheduler(
        private val drugInventory: DrugInventory,
        private val reminderRepository: ReminderRepository
) {

    /**
     * Build a new [ReminderSchedule]
     * @param  scheduleStart  the time when to start the remindes schedule
     * @param  scheduleEnd    the time when to end the remindes schedule
     * @return Single<[ReminderSchedule]>  the Reminder schedule
     * */
    fun buildSchedule(scheduleStart: Instant, scheduleEnd: Instant) =
            Single.fromCallable {
                // Window ends and event times all use the device's default zone, so days and hours
                // follow local wall-clock time.
                val zone = ZoneId.systemDefault()
                val zonedScheduleStart = ZonedDateTime.ofInstant(scheduleStart, zone)
                val zonedScheduleEnd = ZonedDateTime.ofInstant(scheduleEnd, zone)

                // Written only by the callback passed to inventory.reserve; its values become the
                // schedule's last argument.
                val depletionMoments = mutableMapOf<String, ZonedDateTime>()
                val reminderEvents = mutableListOf<ReminderEvent>()
                // Deferring each ledger call together with its time lets the calls run in time
                // order instead of reminder order.
                val reservations = mutableListOf<Pair<ZonedDateTime, () -> Unit>>()

                val reminders = reminderRepository.findReminders(scheduleStart)
                // blockingGet waits for the inventory load on the thread that subscribes to this
                // Single.
                val inventory = InventoryLedger(drugInventory.loadAllItems().blockingGet())

                reminders.forEach { reminder ->
                    val pzn = reminder.item?.drug?.pzn.orEmpty()
                    val isInInventory = inventory.isAvailable(pzn)
                    // A null or earlier reminder start becomes scheduleStart; a null or later
                    // reminder end becomes scheduleEnd.
                    val zonedStartDate = laterOf(reminder.startDate, scheduleStart).let { ZonedDateTime.ofInstant(it, zone) }
                    val zonedEndDate = earlierOf(reminder.endDate, scheduleEnd).let { ZonedDateTime.ofInstant(it, zone) }
                    var currDate = zonedStartDate.toLocalDate()

                    val intervals = reminder.intervalList.filterNotNull()
                    // A day is visited while its local midnight is not after the clamped end.
                    // Start Monday 14:00 and end Tuesday 09:00 visit both days; the time check
                    // below drops Monday 08:00 and Tuesday 10:00.
                    while (zonedEndDate >= currDate.atStartOfDay(zone)) {

                        // Only the intervals taken on this weekday give the day's events.
                        val weekday = Interval.weekdayFrom(currDate)
                        intervals.filter { it.matchesWeekDay(weekday) }.forEach { interval ->
                            val pairs = interval.selectLocalTimesToDayilyPlan()
                                    .map { localTime ->
                                        val dosage = interval.dosage
                                        // Each selected hour becomes a whole-hour time on this
                                        // day; the interval must have at least one hour bit set.
                                        val time = currDate.atTime(localTime.hour, localTime.minute)
                                                .atZone(zone)
                                        Pair(dosage, time)
                                    }
                            pairs.forEach { (dosage, time) ->
                                if (time <= zonedEndDate && time >= zonedStartDate) {
                                    // Events are still created when the pzn is blank, the drug is
                                    // not stocked or there is no dosage; only the reservation is
                                    // skipped.
                                    if (isInInventory && dosage != null && pzn.isNotBlank()) {
                                        // getOrPut keeps the first moment reported for each pzn.
                                        // Later callbacks for the same pzn do not replace it, and
                                        // reservations are applied in time order below, so that
                                        // moment is the earliest.
                                        reservations.add(Pair(time, { inventory.reserve(pzn, dosage) { depletionMoments.getOrPut(pzn) { time } } }))
                                    }
                                    val reminderEvent = ReminderEvent(
                                            item = reminder.item!!,
                                            time = time.toInstant(),
                                            dosage = ReminderDosage(
                                                    label = pzn,
                                                    amount = dosage,
                                                    dosageUnit = interval.dosageUnit
                                            )
                                    )
                                    reminderEvents.add(reminderEvent)
                                }
                            }
                        }
                        currDate = currDate.plusDays(1)

                    }
                }

                // sortedBy is stable, so reservations at the same instant keep the order in which
                // they were added.
                reservations.sortedBy { it.first.toInstant() }.forEach { it.second() }

                val inventoryItems = depletionMoments.values.toList()

                ReminderSchedule(
                        zonedScheduleStart,
                        zonedScheduleEnd,
                        inventory,
                        reminderEvents,
                        inventoryItems
                )
            }

    /**
     * Both helpers read the Long as epoch milliseconds. With date 1000 and fallback 2000 ms,
     * laterOf gives 2000 and earlierOf gives 1000.
     */
    private fun laterOf(date: Long?, fallback: Instant) = if (date == null) fallback else {
        Instant.ofEpochMilli(date).let { instant ->
            if (instant < fallback) fallback else instant
        }
    }

    private fun earlierOf(date: Long?, fallback: Instant) = if (date == null) fallback else {
        Instant.ofEpochMilli(date).let { instant ->
            if (instant > fallback) fallback else instant
        }
    }
}

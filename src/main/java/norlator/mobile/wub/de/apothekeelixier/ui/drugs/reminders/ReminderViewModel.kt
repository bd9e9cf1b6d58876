/*
 * Holds the editable state of a reminder form for one item and turns it into a saved or deleted
 * reminder. setItem starts the flow: it stores the item, checks whether a reminder exists, loads
 * the inventory amount for drugs and loads any stored reminder, whose values applyReminder copies
 * into the LiveData fields. Each setter writes its field and then calls updateCanSave, which
 * checks either the four daily slots or the hourly start/end pair, depending on
 * partOfADayReminder. saveCurrentReminder builds intervals and epoch-millisecond dates from those
 * fields and passes them, with the inventory amount, to saveReminder, which then reloads the
 * reminder. Each async call disposes the previous subscription of its kind first, and onCleared
 * disposes all five.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderUpdate
import norlator.mobile.wub.de.apothekeelixier.persistence.ReminderConverter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase.ReminderExistenceForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.DeleteReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.GetDrugInventoryByPznUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.GetReminderForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.SaveReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

class ReminderViewModel(
    private val saveReminderUseCase: SaveReminderUseCase,
    private val getDrugInventoryByPznUseCase: GetDrugInventoryByPznUseCase,
    private val deleteReminderUseCase: DeleteReminderUseCase,
    private val getReminderForItemUseCase: GetReminderForItemUseCase,
    private val remiderExistenceForItemUseCase: ReminderExistenceForItemUseCase,
    private val pluralHelper: DosageFormatter,
    private val trackingManager: TrackingManager,
    private val localDateNowProvider: LocalDateNowProvider
) : ViewModel() {

    /**
     * Set only through setCurrentReminder from applyReminder, so it stays null until a stored
     * reminder is loaded; deleteReminder needs it non-null, and saveCurrentReminder edits it in
     * place when present.
     */
    private var currentReminder: Reminder? = null

    val item = MutableLiveData<Item>()

    private val itemCategory = MutableLiveData<ItemCategory>()

    /**
     * Defaults to today; applyReminder can set it to null when the loaded reminder has no start
     * date, and updateCanSave then blocks saving.
     */
    val selectedDate = MutableLiveData<LocalDate>().apply { value = localDateNowProvider.invoke() }
    /**
     * Null means no end date chosen; whether one is required is decided by hasEndDate.
     */
    val endDate = MutableLiveData<LocalDate?>().apply { value = null }
    val canSave = MutableLiveData<Boolean>()
    val savedReminder = MutableLiveData<Reminder>()
    val deletedReminder = MutableLiveData<Reminder>()

    val amountEnabled = MutableLiveData<Boolean>().apply { value = false }
    val hasReminder = MutableLiveData<Boolean>().apply { value = false }
    /**
     * True selects daily mode, using dailyIntervals and their own dosages; false selects hourly
     * mode, using hourlyStart, hourlyEnd, intervalInHours and dosage.
     */
    val partOfADayReminder = MutableLiveData<Boolean>().apply { value = true }
    val reminderExists = MutableLiveData<Boolean>().apply { value = false }

    /**
     * Counts only while amountEnabled is true; then a null or 0 value blocks saving.
     */
    val inventoryAmount = MutableLiveData<Int?>().apply { value = null }

    /**
     * Empty stands for an hour not yet picked, so these fields never hold null.
     */
    val hourlyStart = MutableLiveData<HourlyLocalTime>().apply { value = HourlyLocalTime.Empty }
    val hourlyEnd = MutableLiveData<HourlyLocalTime>().apply { value = HourlyLocalTime.Empty }
    val intervalInHours = MutableLiveData<Int>().apply { value = 1 }

    val dosage = MutableLiveData<Float>().apply { value = 1F }

    val currentReminderLive: MutableLiveData<Reminder> = MutableLiveData<Reminder>().apply { value = null }

    /**
     * Starts true while endDate is null, so saving stays blocked until an end date is picked or
     * the switch is turned off.
     */
    val hasEndDate = MutableLiveData<Boolean>().apply { value = true }

    /**
     * Month runs 1 to 12 as LocalDate.of expects; picking a date also turns the hasEndDate switch
     * on.
     */
    fun setEndDate(year: Int, month: Int, dayOfMonth: Int) {
        setEndDateInternal(LocalDate.of(year, month, dayOfMonth), true)
        updateCanSave()
    }

    fun setAmountEnabled(enabled: Boolean) {
        trackAmountTap()
        // The tap is tracked on every call, but observers and canSave update only when the value
        // changes.
        if (amountEnabled.value != enabled) {
            amountEnabled.value = enabled
            updateCanSave()
        }
    }

    fun setStartDate(year: Int, month: Int, dayOfMonth: Int) {
        val newSelectedDay = LocalDate.of(year, month, dayOfMonth)
        selectedDate.value = newSelectedDay
        val currentEndDate = endDate.value
        // An end date before the new start moves to the start: end 3 May with start set to 5 May
        // gives end 5 May.
        if (currentEndDate != null && currentEndDate.isBefore(newSelectedDay)) {
            setEndDateInternal(newSelectedDay, true)
        }
        updateCanSave()
    }

    fun setHourlyEnd(hour: LocalTime) {
        hourlyEnd.value = HourlyLocalTime.HourlyTime(hour)
        updateCanSave()
    }

    fun disablePartOfADay() {
        trackingManager.onPartOfADayDisabled()
        setPartOfADay(false)
    }

    fun setHourlyStart(hour: LocalTime) {
        hourlyStart.value = HourlyLocalTime.HourlyTime(hour)

        // Relies on hourlyEnd holding a value, which holds because every write to it is non-null.
        val currentEnd = when (val end = hourlyEnd.value!!) {
            HourlyLocalTime.Empty -> null
            is HourlyLocalTime.HourlyTime -> end.localTime
        }
        // keep the end at least one hour after the new start
        if (currentEnd == null || !hour.isBefore(currentEnd)) {
            // Example: start 10:00 with end 09:00 gives end 11:00, while end 12:00 stays.
            // LocalTime wraps at midnight, so start 23:00 gives end 00:00.
            hourlyEnd.value = HourlyLocalTime.HourlyTime(hour.plusHours(1))
        }

        updateCanSave()
    }

    fun enablePartOfADay() {
        trackingManager.onPartOfADayEnabled()
        setPartOfADay(true)
    }

    fun trackUnitTap() = trackingManager.onUnitTap()

    fun trackIntervalTap() = trackingManager.onIntervalTap()

    fun trackAmountTap() = trackingManager.onAmountTap()

    private fun hasDataSet(live: LiveData<HourlyLocalTime>) =
        live.value != null && live.value != HourlyLocalTime.Empty

    fun trackDailyTap() = trackingManager.onDailyTap()

    /**
     * Recomputes canSave from the current fields; every setter and applyReminder call it after
     * writing.
     */
    fun updateCanSave() {
        val partOfADay = partOfADayReminder.value ?: true
        val wasSet = selectedDate.value != null
        // A null switch counts as on, so an end date is then required.
        val hasEndDateDefined = if (hasEndDate.value != false) {
            endDate.value != null
        } else {
            true
        }
        val isAmountOk = if (amountEnabled.value == true) {
            // The elvis binds tighter than !=, so this reads (amount ?: 0) != 0; null and 0 both
            // fail.
            inventoryAmount.value ?: 0 != 0
        } else {
            true
        }

        if (partOfADay) {
            // At least one of the four daily slots must hold an interval.
            val atLeastOneSet = dailyIntervals.any { it.value != null }
            canSave.value = wasSet && hasEndDateDefined && atLeastOneSet && isAmountOk && hasValidDosage()
        } else {
            var validStartAndEnd = false
            if (hasDataSet(hourlyStart) && hasDataSet(hourlyEnd)) {
                // The casts hold because hasDataSet has already ruled out null and Empty; equal
                // start and end times block saving.
                validStartAndEnd = (hourlyStart.value as HourlyLocalTime.HourlyTime).localTime != (hourlyEnd.value as HourlyLocalTime.HourlyTime).localTime
            }
            canSave.value = wasSet && hasEndDateDefined && isAmountOk && validStartAndEnd && hasValidDosage()
        }
    }

    /**
     * Daily mode needs at least one slot with a non-zero dosage, where empty slots and null
     * dosages count as 0.0; hourly mode needs a non-null, non-zero dosage.
     */
    private fun hasValidDosage(): Boolean {
        if (partOfADayReminder.value == true) {
                return dailyIntervals.map { mutable -> mutable.value?.dosage ?: 0.0 }
                    .any { it != 0.0 }
        } else {
            return (dosage.value ?: 0F) != 0F
        }
    }

    /**
     * These start out disposed or empty, so the dispose() call before the first request has no
     * effect.
     */
    private var loadAmountDisposable = Disposables.disposed()
    private var loadReminderDisposable = Disposables.disposed()
    private var saveDisposable = Disposables.disposed()
    private var deleteDisposable = Disposables.disposed()
    private var existenceDisposable = Disposables.empty()

    override fun onCleared() {
        super.onCleared()
        loadAmountDisposable.dispose()
        loadReminderDisposable.dispose()
        saveDisposable.dispose()
        deleteDisposable.dispose()
        existenceDisposable.dispose()
    }

    fun deleteReminder() {
        deleteDisposable.dispose()

        // Needs a loaded reminder and an item; on success the reminder is reloaded for the item
        // before deletedReminder is published, while failures are only logged.
        deleteDisposable = deleteReminderUseCase.execute(currentReminder!!)
            .applySchedulers()
            .subscribe(Consumer {
                AppLog.i(this, "reminder removed")
                loadReminder(item.value!!)
                deletedReminder.value = it
            }, Consumer {
                AppLog.e(this, "Error when deleting reminder $it")
            })
    }

    fun saveCurrentReminder() {
        val reminderToSave = currentReminder ?: Reminder()
        reminderToSave.item = item.value
        reminderToSave.isEnabled = true

        // The list is emptied first, so it ends up holding only the new intervals; in daily mode
        // it gets one entry per slot, each the slot's value as it stands.
        reminderToSave.intervalList = (if (partOfADayReminder.value == true) {
            reminderToSave.intervalList = listOf()
            reminderToSave.intervalList + dailyIntervals.map { it.value }
        } else {
            reminderToSave.intervalList = listOf()
            val intervalToAdd = IntervalFromTo().apply {
                // Only the hour is stored and the minutes are dropped; an Empty start or end
                // throws, so hourly mode needs both set, as canSave requires.
                startHour = when (val start = hourlyStart.value!!) {
                    is HourlyLocalTime.HourlyTime -> start.localTime.hour
                    HourlyLocalTime.Empty -> throw IllegalStateException()
                }
                endHour = when (val end = hourlyEnd.value!!) {
                    is HourlyLocalTime.HourlyTime -> end.localTime.hour
                    HourlyLocalTime.Empty -> throw IllegalStateException()
                }
                this@ReminderViewModel.intervalInHours.value?.let {
                    this.intervalInHours = it
                }
                this@ReminderViewModel.dosage.value?.let {
                    this.dosage = it.toDouble()
                }

                // The unit label is derived from the dosage and the item's unit before fillHours
                // runs on the finished interval.
                val newPluralSize = pluralHelper.pluralUnitFor(
                    (this@ReminderViewModel.dosage.value ?: 0F),
                    ReminderConverter.unitFor(item.value)
                )
                dosageUnit = newPluralSize
                fillHours()
            }
            reminderToSave.intervalList + intervalToAdd
        })

        // The start is local midnight of the selected day; the end uses LocalTime.MAX, the last
        // instant of the end day, so that day is included. It is null when the switch is off or no
        // date is set.
        reminderToSave.setStartDate(selectedDate.value!!.atStartOfDay()
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        reminderToSave.setEndDate(if (hasEndDate.value == true) {
            endDate.value?.atTime(LocalTime.MAX)?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        } else {
            null
        })

        // Tracking fires right after the async save starts, before its result arrives.
        saveReminder(reminderToSave)
        trackingManager.onReminderSaved()
    }

    private fun loadDrugAmount() {
        loadAmountDisposable.dispose()
        // Needs a drug item with a non-null pzn; DrugInventoryItem.NULL means the drug has no
        // inventory entry, which turns the amount off.
        loadAmountDisposable = getDrugInventoryByPznUseCase.execute(item.value!!.drug!!.pzn!!)
            .applySchedulers().subscribe(Consumer {
                if (it != DrugInventoryItem.NULL) {
                    amountEnabled.value = true
                    inventoryAmount.value = it.availableAmount.toInt()
                } else {
                    amountEnabled.value = false
                }
            }, ErrorConsumer("Could not getAmount for ${item.value}"))
    }

    private fun loadReminder(item: Item) {
        loadReminderDisposable.dispose()

        // This and loadDrugAmount both write amountEnabled, so whichever finishes last sets it; a
        // NONE result or an error clears the amount.
        loadReminderDisposable = getReminderForItemUseCase.execute(item)
            .applySchedulers()
            .subscribe(Consumer {
                if (it != Reminder.NONE) {
                    applyReminder(it)
                } else {
                    resetAmount()
                }
            }, ErrorConsumer("Could not load reminder for $item") { resetAmount() })
    }

    private fun resetAmount() {
        amountEnabled.value = false
        inventoryAmount.value = null
    }

    private fun saveReminder(reminder: Reminder) {
        saveDisposable.dispose()
        // The amount is sent only while enabled; otherwise 0 goes to the use case.
        val amountToUpdate = if (amountEnabled.value == true) {
            inventoryAmount.value ?: 0
        } else {
            0
        }

        // Unlike the other requests, this chain has no applySchedulers call.
        saveDisposable = saveReminderUseCase
            .start(ReminderUpdate(item.value!!, reminder, amountToUpdate.toDouble()))
            .subscribe(Consumer {
                // The result is published, then reloaded through its own item, which must be
                // non-null.
                savedReminder.value = it
                loadReminder(it.item!!)
            }, ErrorConsumer("Problem with saving $reminder", Throwable::printStackTrace))
    }

    private fun applyReminder(reminder: Reminder) {
        setCurrentReminder(reminder)

        // The reminder passed in is never null here, so this always becomes true.
        hasReminder.value = currentReminder != null
        val intervals = currentReminder?.intervalList ?: arrayListOf<Interval>()
        val intervalsFromTo = currentReminder?.isFromToReminder() ?: false

        partOfADayReminder.value = !intervalsFromTo
        // Epoch milliseconds are turned back into local dates in the system zone, matching the
        // conversion in saveCurrentReminder.
        selectedDate.value = currentReminder?.startDate?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
        val endDateTime = currentReminder?.endDate?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
        setEndDateInternal(endDateTime, true)
        if (intervalsFromTo) {
            // Takes the first interval as the hourly one, so a from-to reminder needs a non-empty
            // interval list.
            val intervalFromTo = intervals.first() as IntervalFromTo
            hourlyStart.value = HourlyLocalTime.HourlyTime(intervalFromTo.locatStartHour())
            hourlyEnd.value =
                HourlyLocalTime.HourlyTime(intervalFromTo.localEndHour())
            intervalFromTo.dosage?.let {
                dosage.value = it.toFloat()
            } ?: run {
                dosage.value = null
            }
            intervalInHours.value = intervalFromTo.intervalInHours
        } else {
            // Slots are cleared first so no value from an earlier reminder remains; at most four
            // intervals are copied by index, and non-daily ones become null.
            dailyIntervals.forEach { it.value = null }
            intervals.forEachIndexed { index, interval ->
                if (index < dailyIntervals.size) {
                    this.dailyIntervals[index].value = interval as? IntervalDaily
                }
            }
        }

        updateCanSave()
    }

    private fun setCurrentReminder(reminder: Reminder?) {
        currentReminder = reminder
        currentReminderLive.value = currentReminder
    }

    /**
     * With resetSwitch false the switch stays as it is; writing the same value still notifies
     * endDate observers.
     */
    private fun setEndDateInternal(newDateTime: LocalDate?, resetSwitch: Boolean) {
        this.endDate.value = newDateTime
        if (resetSwitch) {
            hasEndDate.value = newDateTime != null
        }
    }

    @SuppressLint("CheckResult")
    fun setItem(it: Item) {
        item.value = it
        // Types other than the three listed throw before any load starts.
        itemCategory.value = when (it.itemType) {
            Item.ItemType.DRUG -> ItemCategory.DRUG
            Item.ItemType.FREETEXT -> ItemCategory.FREETEXT
            Item.ItemType.PHOTO -> ItemCategory.PHOTO
            else -> throw IllegalArgumentException("Unrecognized type")
        }
        if (it.itemType == Item.ItemType.DRUG) {
            loadDrugAmount()
        }
        // Existence check, then reminder load; both run as independent subscriptions.
        checkReminderExists(it)
        loadReminder(it)
    }

    private fun checkReminderExists(item: Item) {
        existenceDisposable.dispose()
        // Errors are turned into false, so a failed check reads as no reminder.
        existenceDisposable = remiderExistenceForItemUseCase.start(item)
            .onErrorReturnItem(false)
            .subscribe(Consumer {
                reminderExists.value = it
            }, Consumer { exception ->
                AppLog.e(this, "", exception)
            })
    }

    private fun setPartOfADay(partOfADay: Boolean) {
        this.partOfADayReminder.value = partOfADay
        // Rewrites the current end date without touching the switch, which makes observers of
        // endDate run again.
        setEndDateInternal(endDate.value, false)
        updateCanSave()
    }

    /**
     * Four fixed slots for the daily mode; dailyIntervals lists them in order, and applyReminder
     * and saveCurrentReminder match them by index.
     */
    private val dailyInterval0 = MutableLiveData<IntervalDaily>()
    private val dailyInterval1 = MutableLiveData<IntervalDaily>()
    private val dailyInterval2 = MutableLiveData<IntervalDaily>()
    private val dailyInterval3 = MutableLiveData<IntervalDaily>()

    val dailyIntervals = listOf(
        dailyInterval0, dailyInterval1, dailyInterval2, dailyInterval3
    )

    /**
     * setItem produces DRUG, PHOTO or FREETEXT, never ITEMS_LIST.
     */
    enum class ItemCategory {
        DRUG, PHOTO, FREETEXT, ITEMS_LIST;
    }

    /**
     * Wraps an optional hour so that fields can hold Empty rather than null; updateCanSave and
     * saveCurrentReminder branch on the two cases.
     */
    sealed class HourlyLocalTime {
        class HourlyTime(val localTime: LocalTime) : HourlyLocalTime()
        object Empty : HourlyLocalTime()
    }
}

/*
 * Loads all stored reminders, maps them through ScheduleMapper into the reminder rows and the day
 * plan cells, and publishes both as LiveData. Only one load runs at a time: each call to load
 * disposes the previous subscription before it starts a new one, and clearing the view model
 * disposes the last one.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.ScheduleMapper
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The day plan: the stored reminders on the left, their doses in half-hour cells on the right.
 */
class DayPlanViewModel @Inject constructor(
    private val getAllRemindersUseCase: GetAllRemindersUseCase
) : ViewModel() {

    private val remindersData = MutableLiveData<MutableList<ReminderItem>>()
    private val dayPlanData = MutableLiveData<MutableList<DayPlanItem>>()

    val reminders: LiveData<MutableList<ReminderItem>> get() = remindersData
    val dayPlanItems: LiveData<MutableList<DayPlanItem>> get() = dayPlanData

    /**
     * Starts as an already disposed handle, so the first load can dispose it without a null check.
     */
    private var loadDisposable = Disposables.disposed()

    /** [fallbackDosage] is shown in a slot whose interval has no dosage. */
    fun load(fallbackDosage: String) {
        loadDisposable.dispose()
        // The mapper's result is destructured into the reminder rows and the day plan cells, and
        // each is published as a new mutable list.
        loadDisposable = getAllRemindersUseCase.unscheduledStream()
            .map(ScheduleMapper(fallbackDosage))
            .applySchedulers()
            .subscribe(Consumer { (reminderItems, dayPlan) ->
                remindersData.value = reminderItems.toMutableList()
                dayPlanData.value = dayPlan.toMutableList()
            }, ErrorConsumer("Could not load the day plan"))
    }

    override fun onCleared() {
        super.onCleared()
        loadDisposable.dispose()
    }
}

/*
 * Holds the flags the reminders screen's fragments share and decides which parts show. The legal
 * info shows until the user turns it off, the reminders and the day planner show once any reminder
 * is stored, and an item saved as pending is opened once. refresh runs both checks, and the
 * results arrive through LiveEvent fields. Loads go into one CompositeDisposable, which is cleared
 * when the owner passed to initComponent is destroyed and disposed when the view model is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * State of the reminders screen shared by its fragments: the accepted legal info, whether reminders exist
 * (day planner) and the item waiting to be opened.
 */
class RemindersRootViewModel @Inject constructor(
    private val getAllRemindersUseCase: GetAllRemindersUseCase,
    private val reminderPreferences: ReminderPreferences,
    private val itemStore: ItemStore
) : ViewModel() {

    val showDayPlanner = MutableLiveData<Boolean>().apply { value = false }
    val shouldRemindersBeDisplayed = LiveEvent<Boolean>()
    val shouldLegalInfoBeDisplayed = LiveEvent<Boolean>()
    val shouldItemBeSelected = LiveEvent<Item>()

    private val disposables = CompositeDisposable()

    /** Loads started for the owner stop when the owner is destroyed. */
    fun initComponent(owner: LifecycleOwner) {
        // This uses clear rather than dispose, so the container still accepts loads after a new
        // owner is bound.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) disposables.clear()
        })
    }

    /**
     * Reminders may show only after the user has turned the legal info off.
     */
    fun canDisplayReminders(): Boolean = reminderPreferences.isLegalInfoDisabled

    fun userDisabledLegalInfo(disabled: Boolean) {
        reminderPreferences.isLegalInfoDisabled = disabled
        shouldLegalInfoBeDisplayed.setValue(!disabled)
    }

    fun refreshOnboarding() {
        getAllRemindersUseCase.start()
            .subscribe(Consumer { reminders ->
                showDayPlanner.value = reminders.isNotEmpty()
                // An empty reminder list hides both the reminders and the day planner. The legal
                // info flag is read again with each result.
                shouldRemindersBeDisplayed.setValue(reminders.isNotEmpty())
                shouldLegalInfoBeDisplayed.setValue(!canDisplayReminders())
            }, ErrorConsumer("Could not load the reminders"))
            .addTo(disposables)
    }

    /** Opens the item saved as pending reminder once, then forgets it. */
    fun loadHints() {
        val pendingId = reminderPreferences.pendingItemId ?: return
        // The pending id is removed before the lookup, so the item is offered at most once, even
        // when the load fails.
        reminderPreferences.pendingItemId = null
        // When getItemById gives null, the Maybe completes empty and no item is selected.
        Maybe.fromCallable<Item> { itemStore.getItemById(pendingId) }
            .applySchedulers()
            .subscribe(Consumer { shouldItemBeSelected.setValue(it) }, ErrorConsumer("Could not load the pending item $pendingId"))
            .addTo(disposables)
    }

    fun refresh() {
        refreshOnboarding()
        loadHints()
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }
}

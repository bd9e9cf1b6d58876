/*
 * Loads the rows of items that have a reminder and drives the list's selection and delete flow on
 * top of the mode, items and selectedItems state kept by DrugListViewModel. bindLifecycle should
 * be called first: it stores whether the first row gets selected and reloads the list on every
 * resume. Deleting takes two steps: requestDelete emits the rows so the screen can confirm, then
 * deleteItems removes their reminders in order, emits the deleted rows and reloads. All
 * subscriptions go into one CompositeDisposable, which is disposed when the view model is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersListItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.DeleteReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The list of items with a reminder: selection for the details, ticking rows to delete their reminders.
 */
class RemindersListViewModel @Inject constructor(
    private val getAllRemindersListItemsUseCase: GetAllRemindersListItemsUseCase,
    private val deleteReminderUseCase: DeleteReminderUseCase
) : DrugListViewModel() {

    private val deleteConfirmation = LiveEvent<List<DrugListItem>>()
    private val deletedItems = LiveEvent<List<DrugListItem>>()
    /**
     * The add button follows mode: it is visible in every mode except MULTI_SELECT, and it has no
     * value until mode has one and this LiveData is observed.
     */
    private val addButtonVisibility = MediatorLiveData<Boolean>().apply {
        addSource(mode) { value = it != DrugListMode.MULTI_SELECT }
    }

    private val disposables = CompositeDisposable()
    /**
     * Set by bindLifecycle, so until then reload never selects a row on its own.
     */
    private var selectFirst = false

    fun mode(): LiveData<DrugListMode> = mode

    fun items(): LiveData<List<DrugListItem>> = items

    fun selectedItems(): LiveData<List<DrugListItem>> = selectedItems

    /** Rows whose reminders the user asked to delete; the screen asks for confirmation. */
    fun deleteConfirmation(): LiveData<List<DrugListItem>> = deleteConfirmation

    /** Rows whose reminders were deleted. */
    fun deletedItems(): LiveData<List<DrugListItem>> = deletedItems

    fun addButtonVisibility(): LiveData<Boolean> = addButtonVisibility

    /** Reads the list each time [owner] resumes; [selectFirst] selects the first row after a load. */
    fun bindLifecycle(owner: LifecycleOwner, selectFirst: Boolean) {
        this.selectFirst = selectFirst
        // Each resume reads the list again, so changes made on other screens show when the user
        // comes back.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reload()
        })
    }

    fun reload() {
        getAllRemindersListItemsUseCase.execute()
            .applySchedulers()
            .subscribe(Consumer { list ->
                showItems(list)
                // A row is selected only while nothing is selected yet, so a reload keeps the
                // user's choice. An empty list selects nothing, and a first row without an item id
                // is skipped.
                if (selectFirst && selectedItems.value.isNullOrEmpty()) {
                    list.firstOrNull()?.item?._id?.let { selectItemById(it) }
                }
            }, ErrorConsumer("Could not load the reminders list"))
            .addTo(disposables)
    }

    fun leaveDeleteMode() = setSingleSelect()

    fun requestDelete(items: List<DrugListItem>) = deleteConfirmation.setValue(items)

    /** Deletes the reminders of the rows one after another, then reloads. */
    fun deleteItems(items: List<DrugListItem>) {
        // Rows without a reminder are dropped. concatMapSingle deletes one reminder after another
        // in list order, and an error stops the rest and skips the emit and reload. An empty list
        // completes at once, and deletedItems still fires and the list still reloads.
        Observable.fromIterable(items.mapNotNull { it.reminder })
            .concatMapSingle { deleteReminderUseCase.execute(it) }
            .ignoreElements()
            .applySchedulers()
            .subscribe({
                // The rows are emitted as they were passed in, including rows that had no reminder
                // to delete.
                deletedItems.setValue(items)
                reload()
            }, ErrorConsumer("Could not delete the reminders of $items"))
            .addTo(disposables)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }
}

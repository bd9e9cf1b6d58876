/*
 * Every operation loads the check by id from InteractionManager and changes it if needed. When its
 * drugs changed, the server checks it again and the result is stored before it is shown. Shown
 * checks become DetailsState rows through InteractionDetailsMapper, with navigation on tablets.
 * currentEntry keeps the last one, so a chosen result row can be turned into its warning. Network
 * failures while changing drugs become confirmation states, and any failure while loading closes
 * the details.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManager
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.mapper.InteractionDetailsMapper
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.DetailsState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.WarningState
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import java.io.IOException
import javax.inject.Inject

/**
 * The details of one interaction check: its result rows and drugs, editing (adding, removing,
 * renaming) with a new check by the server after each change of drugs, and the warning chosen.
 */
class InteractionDetailsViewModel @Inject constructor(
    private val interactionManager: InteractionManager,
    private val mapper: InteractionDetailsMapper,
    private val deviceType: DeviceType
) : ViewModel() {

    /**
     * These are getters, so they read the backing fields declared below when called, not while the
     * object is built.
     */
    val detailsState: LiveData<DetailsState> get() = state
    val warningDetails: LiveData<WarningState> get() = warnings
    val nameChangeRequests: LiveData<InteractionEntry> get() = nameRequests

    private val state = MutableLiveData<DetailsState>()
    private val warnings = LiveEvent<WarningState>()
    private val nameRequests = LiveEvent<InteractionEntry>()
    private val disposables = CompositeDisposable()

    /**
     * The check shown last. It is null before the first load and after its last drug was removed,
     * and then onWarningSelected and onRetryCancelled do nothing.
     */
    private var currentEntry: InteractionEntry? = null

    /** Shows the stored check; [notify] also reports the loaded check (title, history selection). */
    fun loadEntry(id: Long, notify: Boolean = true) {
        load(interactionManager.getInteractionEntryWithId(id), notify) { entry ->
            DetailsState.Items(mapper.map(entry, showNavigation = deviceType.isTablet()))
        }
    }

    fun enterEditMode(id: Long, marked: Set<Item>) {
        // Edit rows carry the marked drugs; notify is false, so the check is not reported again.
        load(interactionManager.getInteractionEntryWithId(id), false) { entry ->
            DetailsState.EnterEditMode(mapper.map(entry, true, marked, deviceType.isTablet()))
        }
    }

    /** After a declined retry the check is shown as it is stored. */
    fun onRetryCancelled() {
        currentEntry?.dbId?.let { loadEntry(it, false) }
    }

    /** Removes the drugs and checks the rest again; a check without drugs is deleted. */
    fun deleteItems(id: Long, items: List<Item>) {
        // Drugs are matched by _id, so every drug of the check whose item has one of these ids is
        // removed, repeats included.
        val ids = items.map { it._id }.toSet()
        disposables.add(interactionManager.getInteractionEntryWithId(id)
            .flatMap { entry ->
                entry.items.removeAll { it.item?._id in ids }
                // Removing the last drug deletes the check without asking the server, and the
                // empty entry is passed on so the subscriber can tell.
                if (entry.items.isEmpty()) {
                    interactionManager.deleteInteractionWithId(id).toSingleDefault(entry)
                } else {
                    // The check is stored only after the server check succeeds, so a failure
                    // leaves it stored as before.
                    checkAndStore(entry)
                }
            }
            .applySchedulers()
            .subscribe({ entry ->
                if (entry.items.isEmpty()) {
                    currentEntry = null
                    state.value = DetailsState.Closed
                } else {
                    show(entry, true)
                }
            }, ErrorConsumer("Could not remove drugs from the interaction check $id") { error ->
                if (error is IOException) {
                    // Only a network failure asks to try again; other failures leave the state as
                    // it was.
                    state.value = DetailsState.ShowDeleteConfirmation
                }
            }))
    }

    fun rename(id: Long, name: String) {
        // A new name needs no server check; notify is true, so the loaded check with its new name
        // is reported.
        load(interactionManager.getInteractionEntryWithId(id)
            .flatMap { entry ->
                entry.name = name
                interactionManager.update(entry).toSingleDefault(entry)
            }, true) { entry ->
            DetailsState.Items(mapper.map(entry, showNavigation = deviceType.isTablet()))
        }
    }

    /** Adds the drugs and checks again; too many drugs are refused, a missing connection offers a retry. */
    fun addItems(id: Long, items: List<Item>) {
        disposables.add(interactionManager.getInteractionEntryWithId(id)
            .flatMap { entry ->
                if (entry.items.size + items.size > InteractionCheckViewModel2.MAX_ITEMS) {
                    Single.just(entry to false)
                } else {
                    items.forEach { entry.addItem(it) }
                    checkAndStore(entry).map { it to true }
                }
            }
            .applySchedulers()
            .subscribe({ (entry, added) ->
                if (added) {
                    show(entry, true)
                } else {
                    state.value = DetailsState.ShowMaxItems(null)
                }
            }, ErrorConsumer("Could not add drugs to the interaction check $id") { error ->
                if (error is IOException) {
                    // The drugs are handed back so that a retry can add them again; nothing was
                    // stored.
                    state.value = DetailsState.ShowItemsConfirmation(items)
                }
            }))
    }

    fun requestNameChange(id: Long) {
        disposables.add(interactionManager.getInteractionEntryWithId(id)
            .applySchedulers()
            .subscribe({ nameRequests.value = it }, ErrorConsumer("Could not load the interaction check $id")))
    }

    /** The warning behind a result row, found by its section and its place in that section. */
    fun onWarningSelected(item: InteractionListItem) {
        val result = currentEntry?.interaction ?: return
        // item.index is the row's place in its section, so SEVERITY2 with index 1 picks the second
        // severity-2 interaction; the rows must have been built from currentEntry.
        warnings.value = when (item.interactionType) {
            InteractionListItem.InteractionType.SEVERITY1 -> WarningState.Severity1(result.severity1[item.index])
            InteractionListItem.InteractionType.SEVERITY2 -> WarningState.Severity2(result.severity2[item.index])
            InteractionListItem.InteractionType.DOUBLE_THERAPY ->
                WarningState.DoubleTherapy(result.duplicateTreatments[item.index])
        }
    }

    /**
     * The Single emits the checked entry once it is stored; a failed server check skips storing.
     */
    private fun checkAndStore(entry: InteractionEntry): Single<InteractionEntry> =
        interactionManager.updateInteractionsData(entry)
            .flatMap { interactionManager.update(it).toSingleDefault(it) }

    private fun load(source: Single<InteractionEntry>, notify: Boolean, toState: (InteractionEntry) -> DetailsState) {
        disposables.add(source
            .applySchedulers()
            .subscribe({ entry ->
                currentEntry = entry
                if (notify) {
                    // Set just before the rows, so an active observer gets EntryLoaded first and
                    // an inactive one only gets the rows.
                    state.value = DetailsState.EntryLoaded(entry)
                }
                state.value = toState(entry)
            }, ErrorConsumer("Could not load the interaction check") {
                // Any failure, of any kind, closes the details.
                state.value = DetailsState.Closed
            }))
    }

    /**
     * Works like the success path of load, but for an entry already at hand; it always shows plain
     * Items rows, not edit rows.
     */
    private fun show(entry: InteractionEntry, notify: Boolean) {
        currentEntry = entry
        if (notify) {
            state.value = DetailsState.EntryLoaded(entry)
        }
        state.value = DetailsState.Items(mapper.map(entry, showNavigation = deviceType.isTablet()))
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

/*
 * Loads the recent-leaflet history on each resume of the bound owner and after every deletion.
 * Entries without an item are dropped, and the rest are wrapped as selectable rows and shown
 * through the inherited showItems. Only the first completed load can request the search, and only
 * if it is empty. When selectFirst is set, the first row of each load goes to highlighted.
 * Acceptance of the leaflet terms is read and written through termsStore.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.SelectionState
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletTermsStore
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The recently read leaflets, the latest first, read again whenever the screen resumes. With no
 * recent leaflet at the first load the search is requested. Deleting takes leaflets off the list.
 */
class RecentLeafletsViewModel @Inject constructor(
    private val leafletsHistoryManager: LeafletsHistoryManager,
    private val termsStore: LeafletTermsStore
) : DrugListViewModel() {

    /**
     * Holds at most one row, the first of the latest load, and is written only when selectFirst is
     * set.
     */
    private val highlighted = MutableLiveData<List<DrugListItem>>()
    private val deletedItems = LiveEvent<List<DrugListItem>>()
    /**
     * Carries no payload; it is fired through call().
     */
    private val searchRequests = LiveEvent<Any?>()
    private val disposables = CompositeDisposable()
    private var selectFirst = false
    /**
     * Set after the first successful load, so later empty lists do not request the search again.
     */
    private var loadedOnce = false

    /** Reads the list each time [owner] resumes; [selectFirst] highlights the latest leaflet after a load. */
    fun bindLifecycle(owner: LifecycleOwner, selectFirst: Boolean) {
        this.selectFirst = selectFirst
        // Each call adds one more observer, and each observer starts its own load on every resume.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) load()
        })
    }

    /** The rows to highlight, decided by the loads. */
    fun displayedItems(): LiveData<List<DrugListItem>> = highlighted

    fun setDisplayedItems(items: List<DrugListItem>) {
        // Writes the inherited displayedItems property, not the highlighted rows that
        // displayedItems() returns.
        displayedItems.value = items
    }

    fun deletedItems(): LiveData<List<DrugListItem>> = deletedItems

    fun searchRequests(): LiveData<Any?> = searchRequests

    override fun deleteSwiped(item: DrugListItem) = deleteItems(listOf(item))

    fun deleteItems(items: List<DrugListItem>) {
        // Deletes by the rows' items; the rows themselves are posted unchanged afterwards.
        disposables.add(leafletsHistoryManager.delete(items.map { it.item })
            .applySchedulers()
            .subscribe({
                deletedItems.value = items
                // The reload runs after deletedItems is posted. Example: deleting the only leaflet
                // after the first load gives an empty list, but no search request, because
                // loadedOnce is already true.
                load()
            }, ErrorConsumer("Could not delete ${items.size} recent leaflets")))
    }

    /** Runs [onAccepted] when the leaflet terms were accepted, otherwise [onNotAccepted]. */
    fun bindActions(onAccepted: () -> Unit, onNotAccepted: () -> Unit) {
        // Reads the stored acceptance at call time; nothing is cached here.
        if (termsStore.isAccepted()) onAccepted() else onNotAccepted()
    }

    fun onTermsAccepted() = termsStore.accept()

    private fun load() {
        disposables.add(leafletsHistoryManager.getAll()
            .map { history -> history.mapNotNull { it.item }.map { DrugListItem(it, null, SelectionState.Selectable) } }
            .applySchedulers()
            .subscribe({ rows ->
                showItems(rows)
                // take(1) gives an empty list when nothing loaded, which clears the highlight.
                if (selectFirst) highlighted.value = rows.take(1)
                // Example: a first load with zero rows fires one search request; a later empty
                // load does not.
                if (!loadedOnce && rows.isEmpty()) searchRequests.call()
                loadedOnce = true
            }, ErrorConsumer("Could not load the recent leaflets")))
    }

    override fun onCleared() {
        // Stops pending loads and deletions from posting after the view model is cleared.
        disposables.dispose()
        super.onCleared()
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletTermsStore
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The leaflet tab: a leaflet opened elsewhere (the scanner) is handed in when the screen resumes;
 * a leaflet found by the search is stored among the recent ones and then selected in the list.
 * Searching needs the accepted leaflet terms.
 */
class LeafletRootViewModel @Inject constructor(
    private val leafletsHistoryManager: LeafletsHistoryManager,
    private val drugManager: DrugManager,
    private val termsStore: LeafletTermsStore
) : ViewModel(), LifecycleObserver {

    private val selectedItems = LiveEvent<Item>()
    private val returnedItems = LiveEvent<Item>()
    private val disposables = CompositeDisposable()

    fun selectedItems(): LiveData<Item> = selectedItems

    fun returnedItems(): LiveData<Item> = returnedItems

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        leafletsHistoryManager.takeOpened()?.let { returnedItems.value = it }
    }

    fun setReturnedItem(item: Item) {
        val stored = if (item._id == null) drugManager.updateItem(item) else Single.just(item)
        disposables.add(stored
            .flatMap { saved -> leafletsHistoryManager.save(saved).toSingleDefault(saved) }
            .applySchedulers()
            .subscribe({ selectedItems.value = it }, ErrorConsumer("Could not store the leaflet of $item")))
    }

    fun onTermsAccepted() = termsStore.accept()

    /** Runs [onAccepted] when the leaflet terms were accepted, otherwise [onNotAccepted]. */
    fun bindActions(onAccepted: () -> Unit, onNotAccepted: () -> Unit) {
        if (termsStore.isAccepted()) onAccepted() else onNotAccepted()
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

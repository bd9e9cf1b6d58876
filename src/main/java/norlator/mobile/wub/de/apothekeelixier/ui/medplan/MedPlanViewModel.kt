package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The items read from a medication plan, each paired with whether it is on "my list" already; adds the others to
 * the list and then asks for the list to be shown.
 */
class MedPlanViewModel @Inject constructor(
    private val itemStore: ItemStore,
    private val drugManager: DrugManager
) : ViewModel() {

    val items = MutableLiveData<List<Pair<Boolean, Item>>>()
    val addItemsEnabled = MutableLiveData<Boolean>().apply { value = false }
    val loading = MutableLiveData<Boolean>().apply { value = false }
    val navigateToMyDrugs = LiveEvent<Unit>()

    private val disposables = CompositeDisposable()

    /** Reads the plan's items once; a recreated screen keeps the rows it has. */
    fun initialize(planItems: List<Item>) {
        if (items.value != null) return
        loading.value = true
        disposables.add(Single.fromCallable { planItems.map { (itemStore.findEqualItem(it)?.isFavorite ?: false) to it } }
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ rows ->
                items.value = rows
                addItemsEnabled.value = rows.any { !it.first }
            }, ErrorConsumer("Could not read the medication plan's items")))
    }

    /** Puts every item not on "my list" onto it (an item stored before is updated, not doubled). */
    fun addItems() {
        val missing = items.value.orEmpty().filterNot { it.first }.map { it.second }
        addItemsEnabled.value = false
        loading.value = true
        disposables.add(Observable.fromIterable(missing)
            .concatMapSingle { item ->
                Single.fromCallable { itemStore.findEqualItem(item) ?: item }
                    .flatMap { stored -> drugManager.updateItem(stored.apply { setFavorite(true) }) }
            }
            .toList()
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ navigateToMyDrugs.value = Unit },
                ErrorConsumer("Could not add the medication plan's items") { addItemsEnabled.value = true }))
    }

    override fun onCleared() {
        disposables.clear()
    }
}

/*
 * Reads whether my list has any favourite items and publishes that in isListEmpty, writing it only
 * on a change. returnItem marks a returned item as a favourite, stores it, publishes the saved
 * item in selectedItem and then refreshes the empty state. Sharing turns the PDF or plain-text
 * intent source into a shareIntent event, or shareFailed on error. All of the work runs through
 * applySchedulers, and its subscriptions end in onCleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.share.DrugTextShareController
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.share.PdfShareController
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The "my list" tab around its list: whether the list is empty (for the menu), adding an item the
 * search returned (it becomes a favourite and is selected), and sharing the list as text or PDF.
 */
class DrawerItemModel @Inject constructor(
    private val itemStore: ItemStore,
    private val drugManager: DrugManager,
    private val pdfShareController: PdfShareController,
    private val drugTextShareController: DrugTextShareController
) : ViewModel() {

    val selectedItem = LiveEvent<Item>()
    val deleteModeEvent = LiveEvent<Unit>()
    val shareIntent = LiveEvent<Intent>()
    val shareFailed = LiveEvent<Unit>()
    /**
     * Starts without a value; the first refresh always writes it.
     */
    val isListEmpty = MutableLiveData<Boolean>()

    /**
     * Holds the refresh, store and share subscriptions.
     */
    private val disposables = CompositeDisposable()

    fun refresh() {
        // fromCallable defers the store read until subscription, so it runs under applySchedulers.
        // Setting the value only when it differs spares observers a repeat: null to false writes,
        // false to false does not.
        disposables.add(Single.fromCallable { itemStore.getFavouriteItems().isEmpty() }
            .applySchedulers()
            .subscribe({ empty ->
                if (isListEmpty.value != empty) isListEmpty.value = empty
            }, ErrorConsumer("Could not read my list")))
    }

    fun returnItem(item: Item) {
        // The item is marked before the update, so it is stored as a favourite.
        item.setFavorite(true)
        disposables.add(drugManager.updateItem(item)
            .applySchedulers()
            .subscribe({ saved ->
                selectedItem.value = saved
                // The refresh runs after the save, so a list that was empty now reads as
                // non-empty.
                refresh()
            }, ErrorConsumer("Could not add $item to my list")))
    }

    fun sharePdf() = share(pdfShareController.shareFavouriteDrugs())

    fun sharePlainText() = share(drugTextShareController.createShareIntent())

    /**
     * Both share actions go through here; only the source of the intent differs.
     */
    private fun share(intent: Single<Intent>) {
        disposables.add(intent
            .applySchedulers()
            .subscribe({ shareIntent.value = it }, ErrorConsumer("Could not share my list") {
                // On failure the error consumer's callback fires shareFailed, and shareIntent
                // stays unset.
                shareFailed.call()
            }))
    }

    override fun onCleared() {
        // Disposing before super.onCleared stops pending work from posting to the LiveData.
        disposables.dispose()
        super.onCleared()
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.DrugListSelection
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.LoadFavouriteItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.DeleteReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * "My list": the favourite items, read again whenever the screen resumes; deleting (after the
 * user confirms) takes items off the list, with their reminders; dragging changes their order.
 * As a pick-from-list screen it marks the rows the search screen may not take and leaves out
 * photos or notes.
 */
class MyDrugsViewModel @Inject constructor(
    private val loadFavouriteItemsUseCase: LoadFavouriteItemsUseCase,
    private val drugListSelection: DrugListSelection,
    private val drugManager: DrugManager,
    private val getAllRemindersUseCase: GetAllRemindersUseCase,
    private val deleteReminderUseCase: DeleteReminderUseCase
) : DrugListViewModel() {

    /** Rows the user asked to delete; the screen asks for confirmation. */
    val itemsChanged = LiveEvent<List<DrugListItem>>()

    /** Rows that were deleted. */
    val itemsDeleted = LiveEvent<List<DrugListItem>>()

    private val disposables = CompositeDisposable()
    private var searchScreen: SearchScreen? = null
    private var includePhotos = true
    private var includeNotes = true
    private var selectFirst = false

    /** Reads the list each time [owner] resumes; [selectFirst] selects the first row after a load. */
    fun observe(owner: LifecycleOwner, selectFirst: Boolean) {
        this.selectFirst = selectFirst
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) load()
        })
    }

    /**
     * As pick-from-list screen: [checkable] lets several rows be ticked, [filtered] keeps photo
     * items and [isTextSearch] keeps note items.
     */
    fun initialize(owner: LifecycleOwner, checkable: Boolean, filtered: Boolean, isTextSearch: Boolean) {
        includePhotos = filtered
        includeNotes = isTextSearch
        if (checkable) setMultiSelect()
        observe(owner, false)
    }

    /** Rows get the selectable state the search screen allows. */
    fun bindSearchScreen(screen: SearchScreen) {
        searchScreen = screen
    }

    override fun deleteSwiped(item: DrugListItem) = deleteItems(listOf(item))

    fun deleteItems(items: List<DrugListItem>) {
        itemsChanged.value = items
    }

    fun confirmDelete(items: List<DrugListItem>) {
        disposables.add(Observable.fromIterable(items)
            .concatMapSingle { row -> drugManager.updateItem(row.item.apply { setFavorite(false) }) }
            .ignoreElements()
            // the confirmation tells that the reminders of the items go too
            .andThen(getAllRemindersUseCase.unscheduledStream())
            .flattenAsObservable { reminders -> reminders.filter { reminder -> items.any { it.item._id == reminder.item?._id } } }
            .concatMapSingle { deleteReminderUseCase.execute(it) }
            .ignoreElements()
            .applySchedulers()
            .subscribe({
                itemsDeleted.value = items
                setSingleSelect()
                load()
            }, ErrorConsumer("Could not delete ${items.size} items from my list")))
    }

    fun finishDeleteMode() = setSingleSelect()

    /** Moves a row and stores the new order of all rows. */
    fun moveItem(from: Int, to: Int) {
        val list = items.value.orEmpty().toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        showItems(list)
        disposables.add(Observable.fromIterable(list.mapIndexed { index, row -> row.item.apply { order = index.toLong() } })
            .concatMapSingle { drugManager.updateItem(it) }
            .ignoreElements()
            .applySchedulers()
            .subscribe({}, ErrorConsumer("Could not store the order of my list")))
    }

    private fun load() {
        disposables.add(loadFavouriteItemsUseCase.execute()
            .map { rows -> rows.filter { keeps(it.item) } }
            .flatMap { rows -> searchScreen?.let { drugListSelection.unscheduledStream(rows, it) } ?: io.reactivex.Single.just(rows) }
            .applySchedulers()
            .subscribe({ rows ->
                showItems(rows)
                if (selectFirst && selectedItems.value.isNullOrEmpty()) {
                    rows.firstOrNull()?.item?._id?.let { selectItemById(it) }
                }
            }, ErrorConsumer("Could not load my list")))
    }

    private fun keeps(item: Item): Boolean = when (item.itemType) {
        Item.ItemType.PHOTO -> includePhotos
        Item.ItemType.FREETEXT -> includeNotes
        else -> true
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

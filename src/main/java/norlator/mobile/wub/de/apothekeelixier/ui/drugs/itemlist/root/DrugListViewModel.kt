package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem

/**
 * Base of the item lists: the loaded rows ([items], each with its selection flag), the selection
 * mode and the selected rows ([displayedItems]; in single selection the one whose details are
 * shown). A new list keeps the selection of the rows it still holds.
 */
abstract class DrugListViewModel : ViewModel() {

    enum class DrugListMode {
        /** A tap shows the row's details. */
        SINGLE_SELECT,

        /** Taps tick rows to hand several on. */
        MULTI_SELECT,

        /** Taps tick rows to delete them. */
        DELETE
    }

    val mode = MutableLiveData<DrugListMode>().apply { value = DrugListMode.SINGLE_SELECT }
    val items = MutableLiveData<List<DrugListItem>>()
    val displayedItems = MutableLiveData<List<DrugListItem>>()

    val selectedItems: LiveData<List<DrugListItem>> get() = displayedItems

    private var selectedIds: Set<String> = emptySet()

    private val currentMode: DrugListMode get() = mode.value ?: DrugListMode.SINGLE_SELECT

    /** Shows a newly loaded list. */
    protected fun showItems(list: List<DrugListItem>) {
        selectedIds = selectedIds.filter { id -> list.any { it.uuid == id } }.toSet()
        publish(list)
    }

    fun toggleSelection(item: DrugListItem) {
        selectedIds = when {
            currentMode == DrugListMode.SINGLE_SELECT -> setOf(item.uuid)
            item.uuid in selectedIds -> selectedIds - item.uuid
            else -> selectedIds + item.uuid
        }
        publish(items.value.orEmpty())
    }

    /** The row's delete button was tapped (after a swipe); lists that delete rows override this. */
    open fun deleteSwiped(item: DrugListItem) = Unit

    fun setMultiSelect() = changeMode(DrugListMode.MULTI_SELECT)

    fun setDeleteMode() = changeMode(DrugListMode.DELETE)

    /** Back to showing details, with nothing selected. */
    protected fun setSingleSelect() = changeMode(DrugListMode.SINGLE_SELECT)

    fun selectItemById(id: Long) {
        val item = items.value.orEmpty().firstOrNull { it.item._id == id } ?: return
        selectedIds = setOf(item.uuid)
        publish(items.value.orEmpty())
    }

    fun clearSelection() {
        selectedIds = emptySet()
        publish(items.value.orEmpty())
    }

    private fun changeMode(newMode: DrugListMode) {
        selectedIds = emptySet()
        mode.value = newMode
        publish(items.value.orEmpty())
    }

    private fun publish(list: List<DrugListItem>) {
        val flagged = list.map { it.copy(isSelected = it.uuid in selectedIds) }
        items.value = flagged
        displayedItems.value = flagged.filter { it.isSelected }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter

/**
 * Reorders "my list" (not other drug lists) by dragging a row after a long press, while details are shown (not while
 * rows are ticked). Swiping is left to the rows' own delete action.
 */
class DrugItemTouchCallback(
    private val adapter: TypedViewHolderAdapter<DrugListItem>,
    private val viewModel: DrugListViewModel
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

    override fun isLongPressDragEnabled(): Boolean =
        viewModel is MyDrugsViewModel && viewModel.mode.value == DrugListViewModel.DrugListMode.SINGLE_SELECT

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        if (from !in adapter.data.indices || to !in adapter.data.indices) return false
        // The view model publishes the reordered list, and the adapter moves the row from it.
        (viewModel as? MyDrugsViewModel)?.moveItem(from, to) ?: return false
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import android.view.View
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem

/** The delete button behind a swiped-open row: asks the row's list to delete its item. */
class DeleteClickListener(
    private val item: DrugListItem,
    private val holder: BaseDrugListFragment.DrugItemViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        FragmentManager.findFragment<BaseDrugListFragment>(holder.itemView).deleteSwiped(item)
    }
}

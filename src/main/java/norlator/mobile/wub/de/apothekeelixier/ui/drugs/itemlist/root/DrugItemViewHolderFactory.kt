/*
 * Builds the row holders for an item list. The ViewHolderFactory base receives the layout and the
 * DrugListItem class, and this subclass only decides how a holder is created.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory

/** The rows of an item list ([layoutId]), bound by the list fragment. */
class DrugItemViewHolderFactory(
    @LayoutRes private val layoutId: Int,
    clazz: Class<DrugListItem>,
    private val fragment: BaseDrugListFragment
) : ViewHolderFactory<DrugListItem>(layoutId, clazz) {

    /**
     * The holder is an inner class of the list fragment, so it is built through that fragment
     * instance and can reach the fragment's state. The factory passes itself and the layout it was
     * given.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> =
        fragment.DrugItemViewHolder(this, parent, layoutId, parent)
}

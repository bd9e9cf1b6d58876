/*
 * Creates the rows of the branch picker. Each row's root view is itself the TextView that shows
 * the branch name, and a tap hands that branch to the callback that createBranchAdapter passes in.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory

/** A branch row of the branch picker: its name; a tap picks it. */
class PreorderBranchViewHolder(
    @LayoutRes private val layoutId: Int,
    clazz: Class<PreorderBranches.PreorderBranch>,
    private val branchSelected: (PreorderBranches.PreorderBranch) -> Unit
) : ViewHolderFactory<PreorderBranches.PreorderBranch>(layoutId, clazz) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<PreorderBranches.PreorderBranch> =
        object : ItemViewHolder<PreorderBranches.PreorderBranch>(layoutId, parent) {
            // The layout's root must be a TextView, or the cast throws on the first bind.
            override fun bind(dataItem: PreorderBranches.PreorderBranch) {
                (itemView as TextView).text = dataItem.name
                // The listener is replaced on every bind, so a recycled row reports the branch it
                // now shows.
                itemView.setOnClickListener { branchSelected(dataItem) }
            }
        }
}

/*
 * Binds issue descriptors to recycler rows. The binding is registered for the descriptor class and
 * builds holders from the given layout. Each bind fills the cover, the name and the new mark, and
 * wires the tap.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import java.util.Locale
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** A row of the issue list: cover, issue name and a "new" mark; a tap hands the issue to [clickListener]. */
class IssueKioskItem(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<IssueDescriptor>,
    private val clickListener: (IssueDescriptor) -> Unit,
    private val norlatorImageLoader: NorlatorImageLoader
) : AbstractItemBinding<IssueDescriptor>(modelClass) {

    /**
     * Each call makes a new anonymous holder. The layout must contain issue_cover, issue_title and
     * issue_new, or the lookups in bind fail.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<IssueDescriptor> =
        object : ItemViewHolder<IssueDescriptor>(layoutRes, parent) {
            override fun bind(dataItem: IssueDescriptor) {
                // The cover image is loaded from the descriptor into the row's image view.
                norlatorImageLoader.load(itemView.findViewById<ImageView>(R.id.issue_cover), dataItem)
                // The name is always formatted with the German locale, whatever the device
                // language.
                itemView.findViewById<TextView>(R.id.issue_title).text =
                    dataItem.getFormattedName(itemView.context, Locale.GERMAN)
                // GONE rather than INVISIBLE, so rows of older issues leave no empty space for the
                // mark.
                itemView.findViewById<TextView>(R.id.issue_new).visibility =
                    if (dataItem.isNewIssue()) android.view.View.VISIBLE else android.view.View.GONE
                // The listener is set again on every bind, so a recycled row hands over the issue
                // it now shows, not the one it showed before.
                itemView.setOnClickListener { clickListener(dataItem) }
            }
        }
}

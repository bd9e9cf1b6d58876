/*
 * Builds the list rows for ServiceItem entries: each row is inflated from the layout given to the
 * factory, and binding copies the item's title and description into the row's two text views.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.model.ServiceItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The rows of the service catalogue: title and description. */
class ServiceItemViewHolderFactory(
    @LayoutRes private val layoutId: Int,
    type: Class<ServiceItem>,
    private val fragment: PharmacyServicesListFragment
) : ViewHolderFactory<ServiceItem>(layoutId, type) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<ServiceItem> =
        object : ItemViewHolder<ServiceItem>(layoutId, parent) {
            // Both views are looked up again on every bind, so a recycled row just has its texts
            // overwritten with the new item's values.
            override fun bind(dataItem: ServiceItem) {
                itemView.findViewById<TextView>(R.id.uiServiceTitle).text = dataItem.title
                itemView.findViewById<TextView>(R.id.uiServiceDescription).text = dataItem.description
            }
        }
}

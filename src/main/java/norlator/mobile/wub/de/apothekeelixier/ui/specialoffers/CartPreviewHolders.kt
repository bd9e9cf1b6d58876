package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder

/** A section title of the cart overview (the row is a TextView). */
class TitleViewHolderFactory(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<String>
) : AbstractItemBinding<String>(modelClass) {

    override fun createViewHolder(parent: ViewGroup) = object : ItemViewHolder<String>(layoutRes, parent) {
        override fun bind(dataItem: String) {
            (itemView as TextView).text = dataItem
        }
    }
}

/** An order of the cart overview: picture (or the icon of its kind), amount and prices, as the dialog binds them. */
class OrderViewHolderFactory internal constructor(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<Order>,
    private val dialog: CartOverviewDialog
) : AbstractItemBinding<Order>(modelClass) {

    override fun createViewHolder(parent: ViewGroup) = object : ItemViewHolder<Order>(layoutRes, parent) {
        override fun bind(dataItem: Order) {
            dialog.bindOrderDetails(itemView, dataItem, dataItem.offer)
            dialog.loadImage(itemView, dialog.getOrderImageUrl(dataItem), dialog.getOrderIconRes(dataItem))
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.view.View
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The header above a cart's orders on phones: its title. */
class CartHeaderPhoneBinder : (ItemViewHolder<CartItem.Header>, CartItem.Header) -> Unit {

    override fun invoke(holder: ItemViewHolder<CartItem.Header>, header: CartItem.Header) {
        holder.itemView.findViewById<TextView>(R.id.uiCartHeaderTitle).setText(header.titleRes)
        holder.itemView.findViewById<View>(R.id.uiCartHeaderAdd).setVisible(false)
    }
}

/** The header above a cart's orders on tablets: its title and, while the cart can be changed, "add items". */
class CartHeaderTabletBinder(
    private val addNewItems: () -> Unit,
    private val cartCanBeModified: () -> Boolean
) : (ItemViewHolder<CartItem.Header>, CartItem.Header) -> Unit {

    override fun invoke(holder: ItemViewHolder<CartItem.Header>, header: CartItem.Header) {
        holder.itemView.findViewById<TextView>(R.id.uiCartHeaderTitle).setText(header.titleRes)
        holder.itemView.findViewById<View>(R.id.uiCartHeaderAdd).apply {
            setVisible(cartCanBeModified())
            setOnClickListener { addNewItems() }
        }
    }
}

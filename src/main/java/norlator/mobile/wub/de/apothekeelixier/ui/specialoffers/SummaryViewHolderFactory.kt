/*
 * Binds the CartPreview summary row of the cart overview list; the dialog's adapter routes every
 * CartPreview element here. The dialog is used only to format the summary string.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.view.ViewGroup
import android.widget.TextView

import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.CartPreview

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class SummaryViewHolderFactory internal constructor(
    private val layoutRes: Int,
    clazz: Class<CartPreview>,
    private val dialog: CartOverviewDialog
) : AbstractItemBinding<CartPreview>(clazz) {

    override fun createViewHolder(parent: ViewGroup) = object : ItemViewHolder<CartPreview>(layoutRes, parent) {
        override fun bind(dataItem: CartPreview) {
            val cartPreview = dataItem as CartPreview
            // Shows the formatted offer total only when it is positive; a zero or negative total
            // leaves the text blank.
            itemView.findViewById<TextView>(R.id.summary_value).text =
                    if (cartPreview.offerTotal > 0) dialog.getString(R.string.cart_overview_offer_summary_value, cartPreview.offerTotal) else ""
        }
    }
}

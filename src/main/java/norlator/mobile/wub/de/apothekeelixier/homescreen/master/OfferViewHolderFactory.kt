/*
 * Binds Offer items into rows of the horizontal offers list. Each bind fills the title, price and
 * pzn text views, formatting the latter two through string resources. It then passes the row to
 * MasterWidgetBuilder, which loads the offer image through OfferImageConfigurator.
 */
package norlator.mobile.wub.de.apothekeelixier.homescreen.master

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class OfferViewHolderFactory(
    @LayoutRes val ressourceId: Int, modelClass: Class<Offer>,
    private val builder: MasterWidgetBuilder
) : AbstractItemBinding<Offer>(modelClass) {
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Offer> = object :
        ItemViewHolder<Offer>(ressourceId, parent) {
        override fun bind(dataItem: Offer) {
            with(dataItem as Offer) {
                itemView.findViewById<TextView>(R.id.uiHsMasterLiOffersTitle).text = title
                // pricing.price is handed to the price_format string as its format argument, so
                // the resource decides how the price is shown.
                itemView.findViewById<TextView>(R.id.uiHsMasterLiOffersPrice).text = itemView.context.getString(R.string.price_format, pricing.price)
                itemView.findViewById<TextView>(R.id.uiHsMasterLiOffersPzn).text =
                    itemView.context.getString(R.string.hs_master_offers_pzn, pzn)
                MasterWidgetBuilder.bindOffer(builder, itemView, this)
            }
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.PreorderPack
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOffer

/** The rows of the offers list, bound by [OfferViewHolder] for [fragment]. */
internal class OfferViewHolderFactory(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<SpecialOffer>,
    val fragment: SpecialOffersFragment
) : AbstractItemBinding<SpecialOffer>(modelClass) {

    override fun createViewHolder(parent: ViewGroup) = OfferViewHolder(this, parent, layoutRes, parent)
}

/** Keeps the amount picked in an offer row (a position of the PreorderPack spinner) with its offer. */
internal class AmountSelectedListener(private val item: SpecialOffer, private val holder: OfferViewHolder) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        item.amountSelected = PreorderPack.values()[position].amount
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

/** Reserves the offer of a row with its picked amount, once the offer terms are accepted. */
internal class OrderClickListener(
    private val itemView: View,
    private val offer: Offer,
    private val item: SpecialOffer,
    private val holder: OfferViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.factory.fragment.runAfterTermsAccepted {
            holder.factory.fragment.addToCart(offer, item.amountSelected)
        }
    }
}

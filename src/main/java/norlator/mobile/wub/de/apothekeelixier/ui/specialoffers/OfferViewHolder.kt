/*
 * Binds one special-offer row in the list. It loads the offer image through Glide with centre-crop
 * and 8-pixel rounded corners. It fills the text views, showing the validity range only for valid
 * offers, and prepares the pack-amount spinner and the order button. The holder depends on
 * `factory.fragment` for validity formatting and theme tinting. Each bind attaches new listeners,
 * so a recycled view always acts on the item it currently shows.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.hasPrice
import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setTextOrGone
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.PreorderPack
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOffer
import kotlin.math.max
import kotlin.math.min
import kotlinx.android.synthetic.main.li_special_offer.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class OfferViewHolder(
    val factory: OfferViewHolderFactory,
    group: ViewGroup,
    layoutId: Int,
    parentGroup: ViewGroup
) : ItemViewHolder<Any>(layoutId, parentGroup) {

    override fun bind(dataItem: Any) {
        // The cast throws ClassCastException if any item other than a SpecialOffer reaches this
        // holder.
        val item = dataItem as SpecialOffer
        val offer = item.offer

        val requestOptions = RequestOptions()
            .transform(CenterCrop(), RoundedCorners(8))
            .placeholder(R.drawable.ic_offers_placeholder)

        Glide.with(itemView.context)
            .load(offer.imageUrl)
            .apply(requestOptions)
            .into(itemView.offerImage)

        itemView.offerName.text = offer.title
        itemView.offerDetails.setTextOrGone(offer.offerDetailsText)
        itemView.offerText.text = offer.description
        // A null argument hides the price view, so the price appears only when `hasPrice` holds.
        itemView.offerPrice.setTextOrGone(
            if (offer.hasPrice) {
                itemView.context.getString(R.string.price_text, offer.pricing.price)
            } else {
                null
            }
        )
        itemView.offerObligatoryText.setTextOrGone(offer.obligatoryText)
        itemView.pricePerUnit.setTextOrGone(offer.pricing.perUnit)

        if (offer.isValid) {
            itemView.offerValidity.setVisible(true)
            itemView.offerValidityTitle.setVisible(true)
            // The fragment's shared dd.MM.yyyy format is used, so a missing start or end date
            // shows as "??".
            itemView.offerValidity.text = factory.fragment.formatValidity(
                offer.validity,
                SpecialOffersFragment.dateFormat
            )
        } else {
            itemView.offerValidity.setVisible(false)
            itemView.offerValidityTitle.setVisible(false)
        }

        // A recycled row keeps its spinner adapter, so the adapter is built only on the first bind
        // of each view.
        if (itemView.amountSpinner.adapter == null) {
            val amountAdapter = EnumAdapter(
                itemView.context,
                R.layout.spinner_item_underscore_with_arrows,
                android.R.id.text1,
                PreorderPack::class.java
            )

            amountAdapter.setDropDownViewResource(R.layout.spinner_item)

            itemView.amountSpinner.adapter = amountAdapter
        }

        // Clamps the stored amount to 1..5 and turns it into a zero-based index: 0 gives index 0,
        // 3 gives index 2 and 7 gives index 4.
        itemView.amountSpinner.setSelection(max(1, min(5, item.amountSelected)) - 1)
        factory.fragment.themeApplier.tintBackgrounds(itemView.offerOrderBtn)

        // The listener is replaced on every bind so that selections update the current item and
        // not an earlier one.
        itemView.amountSpinner.onItemSelectedListener = AmountSelectedListener(item, this)

        itemView.offerOrderBtn.setOnClickListener(OrderClickListener(itemView, offer, item, this))
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter

/** Shows the loaded offers in the master widget's offer row. */
class OffersAdapterUpdater(private val adapter: TypedViewHolderAdapter<Any>) : (List<Offer>) -> Unit {
    override fun invoke(offers: List<Offer>) = adapter.setItems(offers)
}

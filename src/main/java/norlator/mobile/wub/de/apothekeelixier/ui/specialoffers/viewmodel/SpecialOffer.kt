package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel

import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer

/** An offer in the list with the number of packs chosen for it. */
data class SpecialOffer(
    val offer: Offer,
    var amountSelected: Int = 1
)

package norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain

/** True when the offer names a price. */
val Offer.hasPrice: Boolean
    get() = pricing.price != null

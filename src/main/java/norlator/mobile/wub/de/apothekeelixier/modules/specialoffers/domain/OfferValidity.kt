package norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain

import java.util.Date

/** Period in which an offer holds; either end may be open. */
data class OfferValidity(
    val from: Date? = null,
    val until: Date? = null
)

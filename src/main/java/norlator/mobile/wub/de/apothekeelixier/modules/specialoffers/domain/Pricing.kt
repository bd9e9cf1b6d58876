package norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain

/** Price of an offer in euros and its base-price text (for example per 100 ml). */
data class Pricing(
    val price: Double? = null,
    val perUnit: String? = null
)

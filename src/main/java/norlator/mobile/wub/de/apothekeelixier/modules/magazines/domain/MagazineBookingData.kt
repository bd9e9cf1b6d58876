package norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain

/** What the e-mail ordering a magazine subscription from the pharmacy needs. */
data class MagazineBookingData(
    val username: String,
    val pharmacyName: String,
    val magazineTitle: String,
    val pharmacyEmail: String
)

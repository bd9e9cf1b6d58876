package norlator.mobile.wub.de.apothekeelixier.modules.user.domain

/**
 * The user's contact and insurance data as entered in the settings; a callback request needs the
 * phone number, a reservation the insurance.
 */
data class User(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val insuranceNumber: String? = null,
    val insuranceName: String? = null,
    val insuranceType: InsuranceType = InsuranceType.LEGAL,
    val freeOfCharge: Boolean = false
)

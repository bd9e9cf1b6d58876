package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

/** The chosen pharmacy as the server sends it: address, contact, opening hours and its app configuration. */
data class PharmacyDetails(
    val customerNumber: String,
    val name: String,
    val profession: String?,
    val pharmacistNames: List<String>,
    val street: String,
    val postalCode: String,
    val city: String,
    val phone: String,
    val fax: String?,
    val email: String?,
    val homepage: String,
    val hasSubscription: Boolean,
    val cooperation: Cooperation?,
    val openingHours: OpeningHours,
    val appConfig: PharmacyAppConfig
) {

    val addressString: String get() = "$street, $postalCode $city"

    data class Cooperation(val cooperationReferenceKey: String?)
}

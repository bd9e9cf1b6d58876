/*
 * Joins a pharmacy's street, postal code and city into one address line. Both pharmacy types go
 * through the same private address function, so their lines always read alike.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.formatting

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import javax.inject.Inject

/** The address line of a pharmacy in the search lists: "street, postal code city". */
class PharmacyFormatter @Inject constructor() {

    fun format(pharmacy: PharmacySearch): CharSequence =
        with(pharmacy.location.address) { address(street, postalCode, city) }

    fun format(pharmacy: EmergencyPharmacy): CharSequence =
        with(pharmacy.location.address) { address(street, postalCode, city) }

    /**
     * Street "A", postal code "B" and city "C" give "A, B C".
     */
    private fun address(street: String, postalCode: String, city: String): String = "$street, $postalCode $city"
}

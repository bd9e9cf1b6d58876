package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch

/** Navigation inside the change-pharmacy screen: list or map, the details of one pharmacy, restart after a choice. */
interface ChangePharmacyScreenNavigation {

    fun getDisplaysPharmacyDetails(): Boolean

    fun displayPharmacy(pharmacy: PharmacySearch)

    /** True when details were shown and are now hidden. */
    fun hidePharmacyDetails(): Boolean

    fun showMap()

    fun showList()

    fun restartApp()
}

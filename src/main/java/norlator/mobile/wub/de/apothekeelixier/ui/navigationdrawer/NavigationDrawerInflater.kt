package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig

/** Builds the drawer's sections, in display order, from the pharmacy's configuration. */
interface NavigationDrawerInflater {
    fun inflate(config: PharmacyAppConfig): List<List<DrawerItemModel>>
}

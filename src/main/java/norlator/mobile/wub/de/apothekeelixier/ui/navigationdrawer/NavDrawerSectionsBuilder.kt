/*
 * Builds the navigation drawer's content as four ordered sections of DrawerItemModel entries, all
 * in one call to inflate. Each entry pairs a string resource with an icon, and most take an
 * enabled value read from the PharmacyAppConfig. The list structure is the same for every config
 * and only those flags differ. The fourth section contains one entry whose sub-items form a nested
 * menu rather than a row with an icon.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NavDrawerSectionsBuilder(

) : NavigationDrawerInflater {

    /**
     * Returns a new list on each call. Section order follows the order of the sections.add calls,
     * and entries keep their written order inside each section. No entry is dropped here when a
     * feature is off; the flag travels inside the model for the caller to act on.
     */
    override fun inflate(config: PharmacyAppConfig): List<List<DrawerItemModel>> {
        val sections = mutableListOf<List<DrawerItemModel>>()

        val section1 = mutableListOf<DrawerItemModel>()
        // All three arguments are constructed models and none is null, so listOfNotNull keeps
        // every one of them. The first entry sets no enabled value, so it takes the model's
        // default.
        section1.addAll(listOfNotNull(
            DrawerItemModel(
                nameRes = R.string.new_nav_section_1_item_1,
                iconRes = R.drawable.ic_normal,
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_1_item_2,
                iconRes = R.drawable.ic_norlator_24dp,
                enabled = config.isNorlatorNavDrawerEnabled(true)
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_1_item_4,
                iconRes = R.drawable.ic_ambulance_fill,
                enabled = config.emergencyPharmacySearch.enabled
            )
        ))

        sections.add(section1)


        val section2 = mutableListOf<DrawerItemModel>()

        section2.addAll(listOf(
            DrawerItemModel(
                nameRes = R.string.new_nav_section_2_item_1_sub_1,
                iconRes = R.drawable.ic_med_2,
                enabled = config.mydrugs.enabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_2_item_2,
                iconRes = R.drawable.ic_reminder_fill,
                enabled = config.mydrugs.isReminderEnabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_2_item_1_sub_2,
                iconRes = R.drawable.ic_cart_24dp,
                enabled = true
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_2_item_4,
                iconRes = R.drawable.ic_warning,
                enabled = config.interactionCheck.enabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_2_item_5,
                iconRes = R.drawable.ic_leaflet,
                enabled = config.leaflet.enabled
            )
        ))

        sections.add(section2)


        val section3 = mutableListOf<DrawerItemModel>()

        section3.addAll(listOfNotNull(
            DrawerItemModel(
                nameRes = R.string.new_nav_section_3_item_1,
                iconRes = R.drawable.ic_services,
                enabled = config.isPharmacyServicesNavDrawerEnabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_3_item_2,
                iconRes = R.drawable.ic_store,
                enabled = config.isShopNavDrawerEnabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_3_item_3,
                iconRes = R.drawable.ic_promos,
                enabled = config.isOffersNavDrawerEnabled
            ),
            DrawerItemModel(
                nameRes = R.string.new_nav_section_3_item_4,
                iconRes = R.drawable.ic_library,
                enabled = config.isLibraryNavDrawerEnabled
            )
        ))

        sections.add(section3)


        val section4 = mutableListOf<DrawerItemModel>()

        // The scanner entry, like the settings entry below, passes no enabled value and so uses
        // the model's default.
        section4.add(DrawerItemModel(
            nameRes = R.string.new_nav_section_4_item_1,
            iconRes = R.drawable.ic_ar_scanner
        ))


        // Sub-entries carry only a name and an enabled flag, with no icon. The email, phone and
        // homepage entries follow the config, and the third sub-entry leaves enabled at its
        // default.
        val section4SubMenu = mutableListOf<DrawerItemModel>()

        section4SubMenu.addAll(listOfNotNull(
            DrawerItemModel(nameRes = R.string.new_nav_section_4_item_2_sub_1, enabled = config.email.enabled),
            DrawerItemModel(nameRes = R.string.contact_call, enabled = config.isPhoneNavDrawerEnabled(true)),
            DrawerItemModel(nameRes = R.string.new_nav_section_4_item_2_sub_3),
            DrawerItemModel(nameRes = R.string.nav_section_5_item_2, enabled = config.homepage.enabled)
        ))

        // The sub-menu list is filled completely above and then attached as this entry's subItems.
        // This places the support entry between the scanner entry and the settings entry.
        section4.add(DrawerItemModel(
            nameRes = R.string.new_nav_section_4_item_2,
            iconRes = R.drawable.ic_support_24dp,
            subItems = section4SubMenu
        ))

        section4.add(DrawerItemModel(
            nameRes = R.string.new_nav_section_4_item_3,
            iconRes = R.drawable.ic_settings
        ))

        sections.add(section4)

        return sections
    }

}

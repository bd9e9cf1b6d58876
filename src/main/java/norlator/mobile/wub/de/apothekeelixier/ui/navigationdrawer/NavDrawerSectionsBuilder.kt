package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Builds the navigation drawer as four sections whose list order is the display order, switching
 * entries on or off from the pharmacy config.
 */
class NavDrawerSectionsBuilder(

) : NavigationDrawerInflater {

    /**
     * Every entry is always added, because none of them is null. Disabled features stay in the
     * lists with visible = false, so section sizes stay the same whatever the config.
     */
    override fun inflate(config: PharmacyAppConfig): List<List<DrawerItemModel>> {
        val sections = mutableListOf<List<DrawerItemModel>>()

        val section1 = mutableListOf<DrawerItemModel>()
        section1.addAll(listOfNotNull(
            DrawerItemModel(
                title = R.string.new_nav_section_1_item_1,
                icon = R.drawable.ic_normal,
                expanded = false
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_1_item_2,
                icon = R.drawable.ic_norlator_24dp,
                visible = config.isNorlatorNavDrawerEnabled(true)
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_1_item_4,
                icon = R.drawable.ic_ambulance_fill,
                visible = config.emergencyPharmacySearch.enabled
            )
        ))

        sections.add(section1)


        val section2 = mutableListOf<DrawerItemModel>()

        // The cart entry is the only entry here that is visible whatever the config.
        section2.addAll(listOf(
            DrawerItemModel(
                title = R.string.new_nav_section_2_item_1_sub_1,
                icon = R.drawable.ic_med_2,
                visible = config.mydrugs.enabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_2_item_2,
                icon = R.drawable.ic_reminder_fill,
                visible = config.mydrugs.isReminderEnabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_2_item_1_sub_2,
                icon = R.drawable.ic_cart_24dp,
                visible = true
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_2_item_4,
                icon = R.drawable.ic_warning,
                visible = config.interactionCheck.enabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_2_item_5,
                icon = R.drawable.ic_leaflet,
                visible = config.leaflet.enabled
            )
        ))

        sections.add(section2)


        val section3 = mutableListOf<DrawerItemModel>()

        section3.addAll(listOfNotNull(
            DrawerItemModel(
                title = R.string.new_nav_section_3_item_1,
                icon = R.drawable.ic_services,
                visible = config.isPharmacyServicesNavDrawerEnabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_3_item_2,
                icon = R.drawable.ic_store,
                visible = config.isShopNavDrawerEnabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_3_item_3,
                icon = R.drawable.ic_promos,
                visible = config.isOffersNavDrawerEnabled
            ),
            DrawerItemModel(
                title = R.string.new_nav_section_3_item_4,
                icon = R.drawable.ic_library,
                visible = config.isLibraryNavDrawerEnabled
            )
        ))

        sections.add(section3)


        val section4 = mutableListOf<DrawerItemModel>()

        // Entries that pass no visible argument take DrawerItemModel's default.
        section4.add(DrawerItemModel(
            title = R.string.new_nav_section_4_item_1,
            icon = R.drawable.ic_ar_scanner
        ))


        val section4SubMenu = mutableListOf<DrawerItemModel>()

        // Sub-items have no icon. They are the contact options shown under the support entry, each
        // switched by its own config flag apart from the third.
        section4SubMenu.addAll(listOfNotNull(
            DrawerItemModel(title = R.string.new_nav_section_4_item_2_sub_1, visible = config.email.enabled),
            DrawerItemModel(title = R.string.contact_call, visible = config.isPhoneNavDrawerEnabled(true)),
            DrawerItemModel(title = R.string.new_nav_section_4_item_2_sub_3),
            DrawerItemModel(title = R.string.nav_section_5_item_2, visible = config.homepage.enabled)
        ))

        // The support entry carries its sub-menu instead of acting as a plain link.
        section4.add(DrawerItemModel(
            title = R.string.new_nav_section_4_item_2,
            icon = R.drawable.ic_support_24dp,
            subItems = section4SubMenu
        ))

        section4.add(DrawerItemModel(
            title = R.string.new_nav_section_4_item_3,
            icon = R.drawable.ic_settings
        ))

        sections.add(section4)

        return sections
    }

}

/*
 * Builds the fixed drawer menu as four ordered sections of DrawerItemModel from a
 * PharmacyAppConfig. Config switches and AppConfig.isRestricted decide each entry's enabled flag.
 * Items are never removed here, and list order is display order. Entries that carry subItems
 * describe nested groups, each with its own enabled flags. createItems later skips the disabled
 * entries when the drawer is built.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isAdviceEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isGlossaryEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isHealingPlantsEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isLaboFindingsEnabled
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NavigationDrawerItemsBuilder : NavigationDrawerInflater {

    /**
     * Read once, when the builder is constructed. When true, it disables four library sub-items
     * and enables one settings sub-item.
     */
    private val restricted = AppConfig.isRestricted()

    /**
     * The library parent's enabled flag comes only from isLibraryNavDrawerEnabled, separate from
     * its sub-items. For example, with restricted true, news enabled and the magazine preview off,
     * only the first sub-item stays enabled.
     */
    private fun buildLibrarySection(cfg: PharmacyAppConfig): DrawerItemModel {
        val sub0 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_1, enabled = cfg.news.enabled)
        val sub1 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_3, enabled = cfg.printMagazines.previewEnabled)
        // The last four sub-items need both an unrestricted build and their own config check.
        val sub2 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_7, enabled = !restricted && cfg.isAdviceEnabled())
        val sub3 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_5, enabled = !restricted && cfg.isHealingPlantsEnabled())
        val sub4 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_4, enabled = !restricted && cfg.isLaboFindingsEnabled())
        val sub5 = DrawerItemModel(R.string.new_nav_section_3_item_4_sub_6, enabled = !restricted && cfg.isGlossaryEnabled())
        // This list order is the display order; it does not follow the numbering in the resource
        // names.
        val subItems = listOf(sub0, sub1, sub2, sub3, sub4, sub5)

        return DrawerItemModel(
                R.string.new_nav_section_3_item_4,
                R.drawable.ic_library,
                subItems = subItems,
                enabled = cfg.isLibraryNavDrawerEnabled
        )
    }

    /**
     * Returns every entry, enabled or not.
     */
    override fun inflate(config: PharmacyAppConfig): List<List<DrawerItemModel>> {
        val section1 = ArrayList<DrawerItemModel>()
        // Entries built without an enabled argument rely on the DrawerItemModel constructor
        // default.
        section1.add(DrawerItemModel(R.string.new_nav_section_1_item_1, R.drawable.ic_normal))
        section1.add(DrawerItemModel(R.string.new_nav_section_1_item_4, R.drawable.ic_ambulance_fill, enabled = config.emergencyPharmacySearch.enabled))
        val section2 = ArrayList<DrawerItemModel>()
        section2.add(DrawerItemModel(R.string.new_nav_section_2_item_1, R.drawable.ic_med_2, enabled = config.mydrugs.enabled))
        // The cart entry is enabled explicitly, whatever the config says.
        section2.add(DrawerItemModel(R.string.new_nav_section_2_item_1_sub_2, R.drawable.ic_cart_24dp, enabled = true))
        section2.add(DrawerItemModel(R.string.new_nav_section_2_item_2, R.drawable.ic_reminder_fill, enabled = config.mydrugs.isReminderEnabled))
        section2.add(DrawerItemModel(R.string.new_nav_section_2_item_4, R.drawable.ic_warning, enabled = config.interactionCheck.enabled))
        section2.add(DrawerItemModel(R.string.new_nav_section_2_item_5, R.drawable.ic_leaflet, enabled = config.leaflet.enabled))
        val section3 = ArrayList<DrawerItemModel>()
        section3.add(DrawerItemModel(R.string.new_nav_section_3_item_1, R.drawable.ic_services, enabled = config.isPharmacyServicesNavDrawerEnabled))
        section3.add(DrawerItemModel(R.string.new_nav_section_3_item_2, R.drawable.ic_store, enabled = config.isShopNavDrawerEnabled))
        section3.add(DrawerItemModel(R.string.new_nav_section_3_item_3, R.drawable.ic_promos, enabled = config.isOffersNavDrawerEnabled))
        section3.add(buildLibrarySection(config))
        val section4 = ArrayList<DrawerItemModel>()
        section4.add(DrawerItemModel(R.string.new_nav_section_4_item_1, R.drawable.ic_ar_scanner))
        val s4Sub0 = ArrayList<DrawerItemModel>()
        s4Sub0.add(DrawerItemModel(R.string.new_nav_section_4_item_2_sub_1, enabled = config.email.enabled))
        s4Sub0.add(DrawerItemModel(R.string.contact_call, enabled = config.isPhoneNavDrawerEnabled(false)))
        s4Sub0.add(DrawerItemModel(R.string.new_nav_section_4_item_2_sub_3))
        s4Sub0.add(DrawerItemModel(R.string.nav_section_5_item_2, enabled = config.homepage.enabled))
        // The support parent passes no enabled argument, so its flag does not depend on whether
        // any of its sub-items are enabled.
        section4.add(DrawerItemModel(R.string.new_nav_section_4_item_2, R.drawable.ic_support_24dp, subItems = s4Sub0))
        val s4Sub1 = ArrayList<DrawerItemModel>()
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_3))
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_2))
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_5, enabled = config.tracking.enabled))
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_6))
        // Enabled only in restricted mode, the opposite of the library sub-items that restricted
        // mode disables.
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_4, enabled = restricted))
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_4_item_3_sub_1))
        s4Sub1.add(DrawerItemModel(R.string.new_nav_section_about))
        section4.add(DrawerItemModel(R.string.new_nav_section_4_item_3, R.drawable.ic_settings, subItems = s4Sub1))
        section4.add(DrawerItemModel(R.string.new_nav_section_4_item_4, R.drawable.ic_lock))
        section4.add(DrawerItemModel(R.string.new_nav_section_4_item_5, R.drawable.ic_error))
        // The order added here is the order in which the sections, and the dividers between them,
        // appear.
        val allSections = ArrayList<List<DrawerItemModel>>()
        allSections.add(section1)
        allSections.add(section2)
        allSections.add(section3)
        allSections.add(section4)

        return allSections
    }
}

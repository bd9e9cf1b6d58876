/*
 * Defines the app's navigation destinations. Each one has a string-resource id, an optional string
 * resource for its intent URI host, an optional parent that nests it one level under another
 * entry, and a flag for destinations shown outside the drawer. Two companion lookups resolve an
 * entry either from a resource id or from an incoming URI host string. Both scan in declaration
 * order, return the first match, and fall back to NO_NAVIGATION, so the order of entries decides
 * which one wins when entries share values.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.content.Context
import kotlin.jvm.JvmStatic
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * intentNavigationUri of -1 means the entry has no URI route; a null parentNavigation makes it top
 * level.
 */
enum class AppNavigation(
    val id: Int,
    val intentNavigationUri: Int = -1,
    val parentNavigation: AppNavigation? = null,
    val outsideTheDrawer: Boolean = false
) {
    HOMESCREEN(id = R.string.new_nav_section_1_item_1),

    /**
     * Only KIOSK can be reached through a URI; KIOSK_V2 is matched by id alone.
     */
    KIOSK(id = R.string.new_nav_section_1_item_2, intentNavigationUri = R.string.uri_host_kiosk, outsideTheDrawer = true),
    KIOSK_V2(id = R.string.new_nav_section_1_item_2_v2, outsideTheDrawer = true),

    EMERGENCY(
        id = R.string.new_nav_section_1_item_4,
        intentNavigationUri = R.string.uri_host_emergency
    ),
    /**
     * Has the same id and URI as EMERGENCY, which comes first, so neither lookup ever returns
     * EMERGENCY_RESULTS.
     */
    EMERGENCY_RESULTS(
        id = R.string.new_nav_section_1_item_4,
        intentNavigationUri = R.string.uri_host_emergency
    ),

    MY_MEDICINES(id = R.string.new_nav_section_2_item_1),

    /**
     * PLANNER_PLUS further down uses the same URI host, so a mydrugs intent always resolves to
     * PLANNER.
     */
    PLANNER(
        id = R.string.new_nav_section_2_item_1_sub_1,
        intentNavigationUri = R.string.uri_host_mydrugs,
        parentNavigation = MY_MEDICINES
    ),

    PREORDER(
        id = R.string.new_nav_section_2_item_1_sub_2,
        intentNavigationUri = R.string.uri_host_preorder,
        parentNavigation = MY_MEDICINES
    ),

    REMINDERS(
        id = R.string.new_nav_section_2_item_2,
        intentNavigationUri = R.string.uri_host_reminders,
        parentNavigation = MY_MEDICINES
    ),

    INTERACTIONS(
        id = R.string.new_nav_section_2_item_4,
        intentNavigationUri = R.string.uri_host_interactions,
        parentNavigation = MY_MEDICINES
    ),

    LEAFLET(
        id = R.string.new_nav_section_2_item_5,
        intentNavigationUri = R.string.uri_host_leaflet,
        parentNavigation = MY_MEDICINES
    ),

    PHARMACY(
        id = R.string.new_nav_section_3_item_1,
        intentNavigationUri = R.string.uri_host_services
    ),

    SHOP(
        id = R.string.new_nav_section_3_item_2,
        outsideTheDrawer = true
    ),

    SPECIAL_OFFERS(id = R.string.new_nav_section_3_item_3),

    /**
     * Uses the same URI host as KNOWLEDGE_ADVISER, and being declared first it is what an adviser
     * intent resolves to.
     */
    KNOWLEDGE(
        id = R.string.new_nav_section_3_item_4,
        intentNavigationUri = R.string.uri_host_adviser
    ),

    NEWS(
        id = R.string.new_nav_section_3_item_4_sub_1,
        intentNavigationUri = R.string.uri_host_news,
        parentNavigation = KNOWLEDGE
    ),

    /**
     * Comes before LIBRARY_MAGAZINES with the same URI host, so a magazines intent resolves here.
     */
    MAGAZINES(
        id = R.string.new_nav_section_1_item_3, parentNavigation = KNOWLEDGE,
        intentNavigationUri = R.string.uri_host_magazines
    ),

    /**
     * Has no URI, so it can only be found through getById.
     */
    ARTICLES(
        id = R.string.new_nav_section_3_item_4_sub_2,
        parentNavigation = KNOWLEDGE
    ),

    LIBRARY_MAGAZINES(
        id = R.string.new_nav_section_3_item_4_sub_3,
        intentNavigationUri = R.string.uri_host_magazines,
        parentNavigation = KNOWLEDGE
    ),

    KNOWLEDGE_LABO(
        id = R.string.new_nav_section_3_item_4_sub_4,
        intentNavigationUri = R.string.uri_host_labo,
        parentNavigation = KNOWLEDGE
    ),

    KNOWLEDGE_HERBS(
        id = R.string.new_nav_section_3_item_4_sub_5,
        intentNavigationUri = R.string.uri_host_herbs,
        parentNavigation = KNOWLEDGE
    ),

    KNOWLEDGE_GLOSSARY(
        id = R.string.new_nav_section_3_item_4_sub_6,
        intentNavigationUri = R.string.uri_host_glossary,
        parentNavigation = KNOWLEDGE
    ),

    KNOWLEDGE_ADVISER(
        id = R.string.new_nav_section_3_item_4_sub_7,
        intentNavigationUri = R.string.uri_host_adviser,
        parentNavigation = KNOWLEDGE
    ),


    AR_SCANNER(
        id = R.string.new_nav_section_4_item_1,
        intentNavigationUri = R.string.uri_host_ar_scanner,
        outsideTheDrawer = true
    ),

    MAIL(
        id = R.string.new_nav_section_4_item_2_sub_1,
        intentNavigationUri = R.string.uri_host_email,
        outsideTheDrawer = true
    ),

    CONTACT_MENU_PARENT(id = R.string.new_nav_section_4_item_2),

    /**
     * Uses the same call URI as CALLBACK_DRAWER and is declared first, so intent lookup returns
     * CALLBACK.
     */
    CALLBACK(
        id = R.string.new_nav_section_4_item_2_sub_2,
        intentNavigationUri = R.string.uri_host_call
    ),

    CALLBACK_DRAWER(
        id = R.string.contact_call,
        intentNavigationUri = R.string.uri_host_call,
        outsideTheDrawer = true
    ),

    PHARMACY_MAP(
        id = R.string.new_nav_section_4_item_2_sub_3,
        outsideTheDrawer = true
    ),

    SETTINGS(
        id = R.string.new_nav_section_4_item_3,
        intentNavigationUri = R.string.uri_host_settings
    ),

    SETTINGS_FEEDBACK(
        id = R.string.new_nav_section_4_item_3_sub_1,
        parentNavigation = SETTINGS,
        outsideTheDrawer = true
    ),

    SETTINGS_DATA_SAVE(
        id = R.string.new_nav_section_4_item_3_sub_2,
        parentNavigation = SETTINGS
    ),

    SETTINGS_MY_DATA(
        id = R.string.new_nav_section_4_item_3_sub_3,
        parentNavigation = SETTINGS
    ),

    SETTINGS_RESELECT_APO(
        id = R.string.new_nav_section_4_item_3_sub_4,
        parentNavigation = SETTINGS
    ),

    SETTINGS_DATA_USAGE(
        id = R.string.new_nav_section_4_item_3_sub_5,
        parentNavigation = SETTINGS
    ),

    SETTINGS_PIN(
        id = R.string.new_nav_section_4_item_3_sub_6,
        parentNavigation = SETTINGS
    ),

    PRIVACY(
        id = R.string.new_nav_section_4_item_4,
        parentNavigation = SETTINGS
    ),

    IMPRINT(
        id = R.string.new_nav_section_4_item_5,
        parentNavigation = SETTINGS
    ),

    /**
     * Fallback result of both lookups. Its -1 URI keeps it out of intent matching, and no other
     * entry has id -1.
     */
    NO_NAVIGATION(id = -1),


    /**
     * Declared after EMERGENCY with the same URI, so getByNavigationByIntent never returns it.
     */
    EMERGENCY_WIDGET(
        id = R.string.nav_section_2_item_1,
        intentNavigationUri = R.string.uri_host_emergency
    ),


    PLANNER_PLUS(
        id = R.string.nav_section_3_item_2_plus,
        intentNavigationUri = R.string.uri_host_mydrugs,
        parentNavigation = MY_MEDICINES
    ),

    HOMEPAGE(
        id = R.string.nav_section_5_item_2,
        intentNavigationUri = R.string.uri_host_homepage,
        outsideTheDrawer = true
    ),

    ABOUT(
        id = R.string.new_nav_section_about,
        intentNavigationUri = R.string.uri_host_about,
        outsideTheDrawer = true
    ),

    DEVELOPER(
        id = R.string.settings_developer_option,
        outsideTheDrawer = true
    );

    companion object {

        @JvmStatic
        fun getById(id: Int): AppNavigation {
            AppNavigation.values().forEach {
                if (it.id == id) return it
            }
            return NO_NAVIGATION
        }

        @JvmStatic
        fun getByNavigationByIntent(context: Context?, intentNavigation: String): AppNavigation {

            AppNavigation.values().forEach {
                // Entries without a route are skipped before getString, which would fail for
                // resource id -1.
                if (it.intentNavigationUri == -1) return@forEach

                // The !! means a null context throws once the scan reaches KIOSK, the first entry
                // that has a URI.
                val navigationString = context!!.getString(it.intentNavigationUri)

                // Exact, case-sensitive comparison with the resolved resource text; the first
                // entry in declaration order whose text matches is returned.
                if (navigationString == intentNavigation) return it

            }

            return NO_NAVIGATION
        }
    }
}

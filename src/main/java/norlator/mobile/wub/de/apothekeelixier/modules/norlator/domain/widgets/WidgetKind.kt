/*
 * Kinds of home-screen and issue-page widgets; an entry without an argument, such as AUDIO or
 * GALLERY used by IssueLoader, has NO_NAVIGATION.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets

import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation

/** Kind of a home-screen or issue-page widget; a feature button opens its [appNavigation]. */
enum class WidgetKind(val appNavigation: AppNavigation = AppNavigation.NO_NAVIGATION) {
    LINK_BUTTON,
    CHAT,
    /**
     * The only entry whose navigation target has a different name: it opens KIOSK.
     */
    NORLATOR(AppNavigation.KIOSK),
    MAGAZINES(AppNavigation.MAGAZINES),
    OPENING_HRS,
    TODAY_OPENING_HRS,
    INFO,
    EMERGENCY(AppNavigation.EMERGENCY),
    EMERGENCY_WIDGET(AppNavigation.EMERGENCY_WIDGET),
    MASTER,
    AUDIO,
    GALLERY,
    MY_MEDICINES(AppNavigation.MY_MEDICINES),
    PLANNER(AppNavigation.PLANNER),
    REMINDERS(AppNavigation.REMINDERS),
    PREORDER(AppNavigation.PREORDER),
    INTERACTIONS(AppNavigation.INTERACTIONS),
    LEAFLET(AppNavigation.LEAFLET),
    PHARMACY(AppNavigation.PHARMACY),
    SHOP(AppNavigation.SHOP),
    SPECIAL_OFFERS(AppNavigation.SPECIAL_OFFERS),
    KNOWLEDGE(AppNavigation.KNOWLEDGE),
    NEWS(AppNavigation.NEWS),
    AR_SCANNER(AppNavigation.AR_SCANNER),
    MAIL(AppNavigation.MAIL),
    CALLBACK(AppNavigation.CALLBACK),
    PHARMACY_MAP(AppNavigation.PHARMACY_MAP),
    SETTINGS(AppNavigation.SETTINGS),
    HOMEPAGE(AppNavigation.HOMEPAGE),
    /**
     * Has no navigation, like every entry without an argument.
     */
    UNKNOWN
}

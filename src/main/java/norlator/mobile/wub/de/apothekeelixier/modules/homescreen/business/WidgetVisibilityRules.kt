package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isAdviceEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isGlossaryEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isHealingPlantsEnabled
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.isLaboFindingsEnabled

/**
 * Decides per pharmacy configuration and device which home-screen widgets are shown: a widget whose content the
 * pharmacy does not offer is left out, a feature button the pharmacy has switched off stays visible but only says
 * "not available", and a few kinds are not offered on tablets.
 */
class WidgetVisibilityRules(
    private val appConfig: PharmacyAppConfig,
    private val isTablet: Boolean
) {

    /** Without the magazine kiosk the issue button shows no new-issue badge. */
    fun applyReplacementRules(widget: HomeScreenWidget) {
        if (widget.kind == WidgetKind.NORLATOR && !appConfig.isNorlatorNavDrawerEnabled(true)) {
            widget.badgeFrame = null
        }
    }

    /** Widgets that show content the pharmacy does not offer are not shown at all. */
    fun isDisabledEntirely(widget: HomeScreenWidget): Boolean = isDisabledEntirely(widget.kind)

    fun isUnsupported(kind: WidgetKind): Boolean = when (kind) {
        // The AR scanner needs the phone's camera in the hand; page widgets do not belong on the home screen.
        WidgetKind.AR_SCANNER -> isTablet
        WidgetKind.AUDIO, WidgetKind.GALLERY -> true
        else -> false
    }

    fun isVisibleButUnavailable(widget: HomeScreenWidget): Boolean = isVisibleButUnavailable(widget.kind)

    fun isVisibleButUnavailable(widget: ButtonWidget): Boolean = isVisibleButUnavailable(widget.kind)

    fun isDisabledEntirely(kind: WidgetKind): Boolean = when (kind) {
        WidgetKind.CHAT -> appConfig.chat?.url.isNullOrBlank()
        WidgetKind.SHOP -> !appConfig.shop.enabled
        WidgetKind.NORLATOR -> !appConfig.isNorlatorNavDrawerEnabled(true)
        WidgetKind.MAGAZINES -> !appConfig.printMagazines.previewEnabled
        WidgetKind.EMERGENCY, WidgetKind.EMERGENCY_WIDGET -> !appConfig.emergencyPharmacySearch.enabled
        WidgetKind.MASTER -> !appConfig.specialOffers.enabled && !appConfig.news.enabled
        else -> false
    }

    private fun isVisibleButUnavailable(kind: WidgetKind): Boolean = when (kind) {
        WidgetKind.MY_MEDICINES, WidgetKind.PLANNER, WidgetKind.PREORDER -> !appConfig.mydrugs.enabled
        WidgetKind.REMINDERS -> !appConfig.mydrugs.isReminderEnabled
        WidgetKind.INTERACTIONS -> !appConfig.interactionCheck.enabled
        WidgetKind.LEAFLET -> !appConfig.leaflet.enabled
        WidgetKind.PHARMACY -> !appConfig.serviceCatalogItems.enabled
        WidgetKind.SPECIAL_OFFERS -> !appConfig.specialOffers.enabled
        WidgetKind.NEWS -> !appConfig.news.enabled
        WidgetKind.KNOWLEDGE -> !appConfig.library.enabled || !hasKnowledgeSection()
        WidgetKind.CALLBACK -> !appConfig.callback.enabled
        WidgetKind.MAIL -> !appConfig.email.enabled
        WidgetKind.HOMEPAGE -> !appConfig.homepage.enabled
        else -> false
    }

    private fun hasKnowledgeSection() = appConfig.news.enabled || appConfig.printMagazines.previewEnabled ||
        appConfig.isAdviceEnabled() || appConfig.isHealingPlantsEnabled() ||
        appConfig.isLaboFindingsEnabled() || appConfig.isGlossaryEnabled()
}

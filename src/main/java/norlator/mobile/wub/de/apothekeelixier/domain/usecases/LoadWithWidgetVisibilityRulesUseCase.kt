/*
 * Reads the current pharmacy once, picks the tablet or smartphone layout of the style's home
 * screen, drops widgets whose kind is unknown, unsupported or switched off, and maps each
 * remaining widget to a new model in layout order. Master widgets become containers. Widgets with
 * a heading font and a text kind become text widgets, and all other home screen widgets become
 * buttons. Widgets of any other type are dropped.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.WidgetVisibilityRules
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenMasterWidget
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ContainerWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.HomeScreenLayout
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.TextWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import javax.inject.Inject

/**
 * The new home screen: the pharmacy style's layout for the device class, as new widget models, without the widgets
 * that the pharmacy's configuration leaves out or the device does not support.
 */
class LoadWithWidgetVisibilityRulesUseCase @Inject constructor(
    private val styleProvider: StyleProvider,
    private val pharmacyManager: PharmacyManager,
    private val deviceType: DeviceType
) : IoMainSingle0<HomeScreenLayout> {

    /**
     * Only the first pharmacy emission is used; the style and device type are read inside map, so
     * a missing home screen or layout throws NullPointerException there and fails the Single.
     */
    override fun unscheduledStream(): Single<HomeScreenLayout> =
        pharmacyManager.getPharmacy().firstOrError().map { pharmacy ->
            val screen = styleProvider.getHomeScreen()!!
            // The same isTablet answer chooses the layout here and configures the rules on the
            // next line, so the two agree.
            val definition = if (deviceType.isTablet()) screen.tabletLayout!! else screen.smartphoneLayout!!
            val rules = WidgetVisibilityRules(pharmacy.appConfig, deviceType.isTablet())
            // UNKNOWN is removed before the rules are asked; filter keeps the definition's order,
            // and mapNotNull then drops widgets that map to nothing.
            val widgets = definition.widgetsProper
                .filter { it.kind != WidgetKind.UNKNOWN && !rules.isUnsupported(it.kind) && !rules.isDisabledEntirely(it.kind) }
                .mapNotNull { toNewWidget(it) }
            // The background image comes from the chosen device layout, not from the screen.
            HomeScreenLayout(widgets, definition.backgroundImage)
        }

    /**
     * A HomeScreenWidget with a heading font goes to toTextWidget, and if that gives null for its
     * kind the elvis falls back to a button; for example, a CHAT widget with a heading font still
     * becomes a chat button.
     */
    private fun toNewWidget(widget: Widget): NewHomeScreenWidget? = when (widget) {
        is HomeScreenMasterWidget -> ContainerWidget(widget.offers, widget.news)
        is HomeScreenWidget -> widget.headingFont?.let { toTextWidget(widget) } ?: toButtonWidget(widget)
        else -> null
    }

    /**
     * Kinds not listed here become standard buttons.
     */
    private fun toButtonWidget(w: HomeScreenWidget): ButtonWidget = when (w.kind) {
        // A LINK_BUTTON without a link gets an empty string, not null.
        WidgetKind.LINK_BUTTON -> ButtonWidget.LinkWidget(w.link.orEmpty(), w.kind, w.frame, w.anchorType, w.highlightColor, w.backgroundImage)
        WidgetKind.CHAT -> ButtonWidget.ChatButtonWidget(w.kind, w.frame, w.anchorType, w.highlightColor, w.backgroundImage)
        // Without its own image frame, the whole widget frame is used for the image.
        WidgetKind.MAGAZINES -> ButtonWidget.MagazinesWidget(w.imageFrame ?: w.frame, w.kind, w.frame, w.anchorType, w.highlightColor, w.backgroundImage)
        // A missing badge frame becomes an empty Rect.
        WidgetKind.NORLATOR -> ButtonWidget.NorlatorWidget(
            w.imageFrame ?: w.frame, w.badgeFrame ?: android.graphics.Rect(), w.kind, w.frame, w.anchorType, w.highlightColor, w.backgroundImage
        )
        else -> ButtonWidget.StandardButtonWidget(w.kind, w.frame, w.anchorType, w.highlightColor, w.backgroundImage)
    }

    /**
     * Missing alignment and fonts are replaced by default-constructed ones, so the text models
     * never get null there; sizes and colors are passed as they are.
     */
    private fun toTextWidget(w: HomeScreenWidget): TextWidget? {
        val alignment = w.fontAlignment ?: HomeScreenWidget.FontAlignment()
        val heading = w.headingFont ?: HomeScreenWidget.Font()
        val body = w.bodyFont ?: HomeScreenWidget.Font()
        return when (w.kind) {
            // Only INFO carries the compact flag, which is false when unset.
            WidgetKind.INFO -> TextWidget.InfoWidget(
                w.compact ?: false, w.frame, w.anchorType, alignment, heading, body,
                w.headingFontSize, w.bodyFontSize, w.headingColor, w.bodyColor
            )
            WidgetKind.OPENING_HRS -> TextWidget.OpeningHoursWidget(
                w.frame, w.anchorType, alignment, heading, body, w.headingFontSize, w.bodyFontSize, w.headingColor, w.bodyColor
            )
            WidgetKind.TODAY_OPENING_HRS -> TextWidget.TodayOpeningHoursWidget(
                w.frame, w.anchorType, alignment, heading, body, w.headingFontSize, w.bodyFontSize, w.headingColor, w.bodyColor
            )
            WidgetKind.EMERGENCY -> TextWidget.EmergencyServiceWidget(
                w.frame, w.anchorType, alignment, heading, body, w.headingFontSize, w.bodyFontSize, w.headingColor, w.bodyColor
            )
            else -> null
        }
    }
}

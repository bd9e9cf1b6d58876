/*
 * Builds one WidgetBinder and one TextWidgetRules at construction and hands the same instances out
 * for every widget of their kind, so any state they keep is shared across widgets. rulesFor
 * follows the same split as ViewBuilderFactory.builderFor. ButtonWidget and TextWidget get their
 * rules, and everything else, containers included, gets rules that do nothing.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.widgets

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstMagazineImageCoverUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.LoadFirstNorlatorIssueDescriptorUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenWidgetImageProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business.TextWidgetRules
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business.WidgetBinder
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.TextWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import javax.inject.Inject

/**
 * Chooses the rules of a new home-screen widget: [WidgetBinder] for buttons, [TextWidgetRules] for texts, none for
 * the rest (the master widget binds itself).
 */
class WidgetRulesFactory @Inject constructor(
    navigationHelper: PharmacyNavigator,
    deviceType: DeviceType,
    loadFirstMagazineImageCoverUseCase: LoadFirstMagazineImageCoverUseCase,
    loadFirstNorlatorIssueDescriptorUseCase: LoadFirstNorlatorIssueDescriptorUseCase,
    homeScreenWidgetImageProvider: HomeScreenWidgetImageProvider,
    norlatorImageLoader: NorlatorImageLoader
) {

    /**
     * The constructor's dependencies are not stored as fields; they live on only inside the binder
     * and the text rules.
     */
    private val widgetBinder = WidgetBinder(
        navigationHelper,
        deviceType,
        loadFirstMagazineImageCoverUseCase,
        loadFirstNorlatorIssueDescriptorUseCase,
        homeScreenWidgetImageProvider,
        norlatorImageLoader
    )

    private val textWidgetRules = TextWidgetRules(navigationHelper)

    /**
     * A no-op, so callers can invoke the rules of any widget without checking for null.
     */
    private val noRules = object : WidgetRules {
        override fun invoke(widgetView: View, widget: NewHomeScreenWidget, pharmacyDetails: PharmacyDetails) = Unit
    }

    /**
     * The first matching branch wins, so ButtonWidget is tested before TextWidget.
     */
    fun rulesFor(widget: NewHomeScreenWidget): WidgetRules = when (widget) {
        is ButtonWidget -> widgetBinder
        is TextWidget -> textWidgetRules
        else -> noRules
    }
}

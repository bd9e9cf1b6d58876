/*
 * Fills a home-screen text widget view from pharmacy details. For the emergency-service widget it
 * also attaches a click that leads to emergency navigation. invoke is the entry point: it casts
 * the view and the model, sets the heading and body through two type-based selectors, then binds
 * the click. The click handler asks for coarse location on newer Android versions before it hands
 * the details to the injected navigator.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.TextWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.StandardTextWidgetView
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.widgets.WidgetRules
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionCallback
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper
import norlator.mobile.wub.de.apothekeelixier.utils.hours.PharmacyHoursFormatter
import org.threeten.bp.LocalDate
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class TextWidgetRules constructor(private val navigationHelper: PharmacyNavigator) : WidgetRules {

    /**
     * Expects a StandardTextWidgetView and a TextWidget; any other pair fails the casts with
     * ClassCastException. Texts are set before the click is bound, so every widget kind gets its
     * heading and body, while only the emergency kind gets a listener.
     */
    override fun invoke(widgetView: View, widget: NewHomeScreenWidget, pharmacyDetails: PharmacyDetails) {
        val textWidgetView = widgetView as StandardTextWidgetView
        val textWidget = widget as TextWidget
        bindTexts(textWidgetView, pharmacyDetails, textWidget)
        bindEmergencyClick(textWidgetView, widget, pharmacyDetails)
    }

    private fun bindTexts(view: StandardTextWidgetView, details: PharmacyDetails, widget: TextWidget) {
        view.let {
            it.headingText = formatHeading(it.context, details, widget)
            it.bodyText = formatBody(it.context, details, widget)
        }
    }

    private fun formatHeading(context: Context, details: PharmacyDetails, widget: TextWidget): String {
        return when {
            // Both opening-hours kinds share one heading string. The info widget uses the pharmacy
            // name instead of a resource, and any other TextWidget gets an empty heading.
            widget is TextWidget.OpeningHoursWidget || widget is TextWidget.TodayOpeningHoursWidget -> context.resources.getString(R.string.hs_open_hrs_heading)
            widget is TextWidget.EmergencyServiceWidget -> context.resources.getString(R.string.hs_emergency_heading)
            widget is TextWidget.InfoWidget -> details.name
            else -> ""
        }
    }

    /**
     * The emergency widget falls into the else branch, so it shows only its heading with an empty
     * body. Today's text is computed from LocalDate.now() at bind time and is not refreshed if the
     * view outlives the day.
     */
    private fun formatBody(context: Context, details: PharmacyDetails, widget: TextWidget): String = when (widget) {
        is TextWidget.OpeningHoursWidget -> PharmacyHoursFormatter.getOpeningHoursText(details.openingHours, context)
        is TextWidget.TodayOpeningHoursWidget -> PharmacyHoursFormatter.getTodayOpeningText(LocalDate.now(), details.openingHours, context)
        is TextWidget.InfoWidget -> PharmacyHoursFormatter.getAddressText(details, widget.compact)
        else -> ""
    }

    /**
     * Non-emergency widgets are left untouched here, so they keep whatever listener the view
     * already had.
     */
    private fun bindEmergencyClick(textWidgetView: StandardTextWidgetView, widget: NewHomeScreenWidget, details: PharmacyDetails) {
        (widget as? TextWidget.EmergencyServiceWidget)?.let {
            textWidgetView.onTextWidgetClickListener = createEmergencyClick(textWidgetView, details)
        }
    }

    /**
     * The lambda is built on each bind and captures these details. On API 23 and later, location
     * must be granted at runtime, so the request goes through PermissionHelper with navigation in
     * its callback. Below that level, permissions are granted at install and navigation runs at
     * once.
     */
    private fun createEmergencyClick(widgetView: StandardTextWidgetView, details: PharmacyDetails): (View) -> Unit = { view: View ->
        val context = view.context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The clicked view's context must be an Activity and the widget must be attached to a
            // ViewGroup parent, or these casts throw.
            PermissionHelper.requestSinglePermission(context as Activity, widgetView.parent as ViewGroup,
                    Manifest.permission.ACCESS_COARSE_LOCATION, context.getString(R.string.permission_location),
                    PermissionCallback { navigate(WidgetKind.EMERGENCY_WIDGET, details) })
        } else {
            navigate(WidgetKind.EMERGENCY_WIDGET, details)
        }
    }

    /**
     * Navigation happens only when the widget kind maps to a real target and details are present;
     * otherwise the click does nothing.
     */
    private fun navigate(kind: WidgetKind, details: PharmacyDetails?) {
        val target = kind.appNavigation
        if (target != AppNavigation.NO_NAVIGATION && details != null) {
            navigationHelper.navigateTo(target, details)
        }
    }
}

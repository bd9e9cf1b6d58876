package norlator.mobile.wub.de.apothekeelixier.modules.widgets

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails

/** Binds data and click handling to the view built for a new home-screen widget. */
interface WidgetRules {
    fun invoke(widgetView: View, widget: NewHomeScreenWidget, pharmacyDetails: PharmacyDetails)
}

package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget

/** Wires a page widget's built view to playback, page events and taps. */
interface NorlatorScreenWidgetRules {
    fun invoke(view: View, widget: NorlatorScreenWidget)
}

/*
 * Sends a tap on a master-widget offer to the main screen's special offers. The pharmacy details
 * come from the activity's MainViewModel.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import android.view.View
import androidx.lifecycle.ViewModelProvider
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation

/** A tap on an offer of the master widget opens the special offers of the main screen's pharmacy. */
class OfferClickListener(
    private val offer: Offer,
    private val holder: HomeScreenMasterWidgetRenderer.OfferItemFactory.OfferViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Outside a MainActivity the tap does nothing, because the row's context must be that
        // activity.
        val activity = holder.itemView.context as? MainActivity ?: return
        // Using the activity as owner with its own factory returns the view model the activity
        // already holds, not a new one.
        val details = ViewModelProvider(activity, activity.viewModelFactory)[MainViewModel::class.java]
            .pharmacyDetails().value ?: return
        // This line is reached only once the pharmacy details are loaded; until then the tap is
        // ignored.
        activity.navigationHelper.navigateTo(AppNavigation.SPECIAL_OFFERS, details)
    }
}

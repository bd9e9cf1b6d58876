/*
 * On a tap, finds the ChangePharmacyFragment holding the row's view and asks its navigation to
 * show the item's pharmacy.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.view.View
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyDetailsItem
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails

/** A tap on a found pharmacy with loaded details opens its details. */
internal class PharmacyDetailsClickListener(
    private val details: PharmacyDetails,
    private val item: PharmacyDetailsItem,
    private val holder: PharmacyDetailsHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // findFragment throws IllegalStateException when the view belongs to no fragment, so the
        // row must sit inside a ChangePharmacyFragment.
        FragmentManager.findFragment<ChangePharmacyFragment>(holder.itemView)
            .changePharmacyScreenNavigation
            .displayPharmacy(item.pharmacy)
    }
}

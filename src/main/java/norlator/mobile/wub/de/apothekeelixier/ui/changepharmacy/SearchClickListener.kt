/*
 * On a tap, the ChangePharmacyFragment around the row displays the pharmacy this listener was made
 * for.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.view.View
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch

/** A tap on a found pharmacy opens its details. */
internal class SearchClickListener(
    private val result: PharmacySearch,
    private val holder: PharmacySearchHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The holder's view, not the tapped one, locates the fragment.
        FragmentManager.findFragment<ChangePharmacyFragment>(holder.itemView)
            .changePharmacyScreenNavigation
            .displayPharmacy(result)
    }
}

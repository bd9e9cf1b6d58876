/*
 * Supplies the cart list menu: it inflates cart_list and shows the add-new-cart item only while a
 * CartListFragment is in the given fragment manager, checked again on every prepare.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.containsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartListMenu(private val fragmentManager: FragmentManager) : PreorderMenu {

    override fun inflate(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.cart_list, menu)
    }

    override fun onPrepareMenu(menu: Menu) {
        menu.findItem(R.id.addNewCart)?.isVisible = fragmentManager.containsFragment(CartListFragment::class)
    }
}

/*
 * Supplies the options menu for the cart contents screen. It inflates cart_contents, and on each
 * prepare it shows the add item only when a CartContentsFragment is present in the given fragment
 * manager and its enabledCheck returns true.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.containsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartContentsMenu(private val fragmentManager: FragmentManager) : PreorderMenu {

    /**
     * The && short-circuits, so the lookup and cast run only after containsFragment has found the
     * fragment.
     */
    private fun canAddToCart() = fragmentManager.containsFragment(CartContentsFragment::class)
            && (FragmentUtils2.findFragment(fragmentManager, CartContentsFragment::class) as CartContentsFragment).enabledCheck.invoke()

    override fun inflate(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.cart_contents, menu)
    }

    override fun onPrepareMenu(menu: Menu) {
        // If the menu has no such item, the safe call skips it.
        menu.findItem(R.id.cartContentsAdd)?.isVisible = canAddToCart()
    }
}

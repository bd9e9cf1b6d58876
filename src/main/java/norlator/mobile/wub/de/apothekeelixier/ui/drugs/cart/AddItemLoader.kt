package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.commons.withTarget
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen

/**
 * Shows the drug search for the preorder; the picked items go back to the cart contents of the same
 * fragment manager (its onItemsReturned). Disposing closes the search.
 */
class AddItemLoader(private val fragmentManager: FragmentManager) {

    fun load(): Disposable {
        val search = DrugSearchFragment.create(SearchScreen.Preorder)
            .withTarget(FragmentUtils2.findFragment(fragmentManager, CartContentsFragment::class))
        search.showIn(fragmentManager)
        return Disposables.fromAction { search.dismissAllowingStateLoss() }
    }
}

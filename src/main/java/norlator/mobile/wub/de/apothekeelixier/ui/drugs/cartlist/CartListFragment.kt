/*
 * Shows the user's carts, switches between the list and an empty state, and asks for terms
 * acceptance before a new cart is created. onViewCreated gets the view model, then registers
 * observers bound to viewLifecycleOwner. Those observers drive the list contents, navigation to or
 * away from a cart, the new cart button and the terms banner. When the terms are not yet accepted,
 * the requested action is kept in pendingTermsAction and runs from the dialog's acceptance
 * callback. onStop stops updates and resets pending events.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.transition.TransitionManager
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.NoOpAction
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderTermsDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_cart_list.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartListFragment : BaseFragment(R.layout.fragment_cart_list), TermsAndConditionsFragment.Callback {

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator
    @Inject
    lateinit var cartListAdapter: TypedViewHolderAdapter<CartListItem>

    @Inject
    lateinit var navigation: PreorderNavigation

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: CartListViewModel
    /**
     * Action to run once the terms are accepted. It is reset to the no-op after running so it
     * cannot fire twice.
     */
    private var pendingTermsAction: () -> Unit = emptyAction

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewModel must be assigned here before any click listener or observer uses it, and also
        // applies the observer setup to it.
        viewModel = ViewModelProviders.of(this, viewModelFactory)[CartListViewModel::class.java]
            .also(viewModelInitializer)
        uiCartList.adapter = cartListAdapter
        uiCartList.itemAnimator = itemAnimator
        // The button goes through the terms check, so cart creation may be deferred until the
        // dialog is accepted.
        uiNewReservation.setOnClickListener { runIfTermsAccepted { viewModel.createNewCart() } }
        themer.styleButton(uiNewReservation)
    }

    /**
     * Each read returns a new lambda that reads viewModel only when called. That lets the adapter
     * receive these callbacks before onViewCreated, as long as they are called afterwards.
     */
    val onCartClick: (Long) -> Unit
        get() = { viewModel.selectCart(it) }

    val onCartDelete: (Long) -> Unit
        get() = { viewModel.deleteCart(it) }

    private val viewModelInitializer: (CartListViewModel.() -> Unit)
        get() = {
            carts.observe(viewLifecycleOwner, Observer { showCarts(it) })
            openCartEvent.observe(viewLifecycleOwner, Observer {
                // -1 signals that no cart is to be opened
                if (it != null && it != -1L) {
                    // Any non-null id other than -1 opens that cart.
                    navigation.openCart(it)
                } else if (it == -1L) {
                    // -1 means no cart should be opened, so navigation returns to the cart list.
                    popBackToCarts()
                }
            })
            newCartButtonEnabled.observe(viewLifecycleOwner, Observer { uiNewReservation.isEnabled = it })
            newCartBottomButtonVisible.observe(viewLifecycleOwner, Observer {
                AppLog.d(this, "newCartBottomButtonVisible $it")
                // Animates the visibility changes below within uiCartListRoot.
                TransitionManager.beginDelayedTransition(uiCartListRoot)
                uiNewReservation.setVisible(it)
                // The container follows the button, so the whole bottom area disappears when the
                // button is hidden.
                uiBottomButtonsContainer.setVisible(uiNewReservation.isVisible)
            })
            scrollToTopEvent.observe(viewLifecycleOwner, Observer { uiCartList.scrollToPosition(0) })
            termsAccepted.observe(viewLifecycleOwner, Observer {
                uiPreorderTermsAndConditions.isClickable = it!!
                // The terms banner is visible only while the terms are not accepted.
                uiPreorderTermsAndConditions.setVisible(!it)
                if (!it) {
                    // Tapping the banner opens the dialog with no follow-up action, so acceptance
                    // there only records the acceptance.
                    uiPreorderTermsAndConditions.setOnClickListener(
                        if (!it) View.OnClickListener { showTermsAndConditions(emptyAction) } else null
                    )
                }
            })
        }

    override fun onStop() {
        super.onStop()
        // Stops updates and clears events so a stale open-cart event does not navigate again on
        // return.
        viewModel.stopUpdates()
        viewModel.resetEvents()
    }

    override fun onTermsAndConditionsAccepted() {
        // Runs the deferred action before the view model records acceptance, then clears it.
        pendingTermsAction()
        viewModel.acceptTerms()
        pendingTermsAction = emptyAction
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.addNewCart) {
            viewModel.createNewCart()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showCarts(carts: List<CartListItem>) {
        // An empty list switches to the empty state without calling setItems, so the adapter keeps
        // its previous items.
        if (carts.isEmpty()) {
            showEmptyState()
        } else {
            showCartList()
            cartListAdapter.setItems(carts)
        }
    }

    private fun runIfTermsAccepted(termsCallback: () -> Unit) {
        // A null value counts as not accepted and shows the dialog.
        if (viewModel.termsAccepted.value == true) {
            termsCallback()
        } else {
            showTermsAndConditions(termsCallback)
        }
    }

    private fun popBackToCarts() {
        navigation.popbackToCartList()
    }

    private fun showCartList() {
        // Child 0 of the animator is the list, and child 1 is the empty state.
        FragmentUtils.setDisplayedChild(uiCartListAnimator, 0)
    }

    private fun showEmptyState() {
        FragmentUtils.setDisplayedChild(uiCartListAnimator, 1)
        // Showing the empty state also pops navigation back to the cart list.
        popBackToCarts()
    }

    private fun showTermsAndConditions(termsCallback: () -> Unit) {
        // Replaces any earlier pending action, so only the latest request runs after acceptance.
        pendingTermsAction = termsCallback
        PreorderTermsDialog(this@CartListFragment).showTermsAndConditions()
    }

    companion object {
        private val emptyAction: () -> Unit = NoOpAction

        fun newInstance() = CartListFragment()
    }
}

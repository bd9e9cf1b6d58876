/*
 * Shows one preordering cart, whose id comes from the fragment arguments, as either an empty-cart
 * page or a list of items, driven by LiveData from CartContentsViewModel. The view model is
 * created and observed in onViewCreated, and each resume reloads the cart. Any action that needs
 * the preorder terms goes through runIfTermsAccepted. That method either runs the action or parks
 * it in pendingAction until the terms dialog calls back. Dialogs that return a Disposable are kept
 * in fields and disposed together when the view is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ViewAnimator
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.AddToCartError
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.PreorderBlockedDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderMenu
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderTermsDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Implements the search callback to receive picked items and the terms callback to resume a parked
 * action.
 */
class CartContentsFragment : BaseFragment(R.layout.fragment_cart_contents),
    DrugSearchFragment.Callback, TermsAndConditionsFragment.Callback {
    companion object {
        /**
         * Stores the id under "cartIdToLoad", the same key the cartId delegate reads, so the two
         * must stay in step.
         */
        @JvmStatic
        fun newInstance(cartIdToLoad: Long) = CartContentsFragment().apply { withArguments("cartIdToLoad" to cartIdToLoad) }
        /**
         * Shared no-op that marks "nothing pending" for pendingAction and is the default for
         * showTermsAndConditions.
         */
        private val emptyAction: () -> Unit = {}
    }

    @Inject
    lateinit var adapter: TypedViewHolderAdapter<CartItem>

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator

    @Inject
    lateinit var navigation: PreorderNavigation

    @Inject
    lateinit var preorderMenu: PreorderMenu

    @Inject
    lateinit var cannotAddNarcoticDrugScreen: PreorderBlockedDialog

    @Inject
    lateinit var outOfDistributionScreen: OutOfDistributionDialog

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: CartContentsViewModel
    /**
     * Starts as an empty Disposable, so the dispose() calls before the first dialog is shown do
     * nothing.
     */
    private var cartContentsDisposable: Disposable = Disposables.empty()
    private var narcoticDisposable: Disposable = Disposables.empty()
    private var outOfDistributionDisposable: Disposable = Disposables.empty()
    private val cartId: Long by argument("cartIdToLoad")

    val currentCartId: Long
        get() = cartId

    /**
     * Uses viewLifecycleOwner and requireView(), so it may only be invoked once the view exists,
     * as onViewCreated does.
     */
    private val observeViewModel: (CartContentsViewModel) -> Unit = { model ->
        model.cartContents.observe(viewLifecycleOwner, Observer<List<CartItem>> {
            // An empty list switches to the empty-cart page, which also calls
            // popbackMakeReservation. Any other list shows the items.
            if(it.isEmpty()) showEmptyCart() else showCartContents(it)
        })
        model.reservationActive.observe(viewLifecycleOwner, Observer { active ->
            setReservationState(active)
        })
        model.loading.observe(viewLifecycleOwner, Observer { loading ->
            requireView().findViewById<LoadingLayout>(R.id.uiCartContentsLoadingLayout).setLoadingVisible(loading)
        })
        model.cartCreatedId.observe(viewLifecycleOwner, Observer { cartId ->
            navigation.start(cartId)
        })
        model.termsAccepted.observe(viewLifecycleOwner, Observer { termsAccepted ->
            requireView().findViewById<FrameLayout>(R.id.uiPreorderTermsAndConditions).run {
                // The overlay covers the content and takes clicks while the terms are not
                // accepted, so any tap opens the terms dialog.
                isClickable = !termsAccepted
                isVisible = !termsAccepted
                if(!termsAccepted) {
                    setOnClickListener {
                        showTermsAndConditions()
                    }
                } else {
                    setOnClickListener(null)
                }
            }
        })
        model.addToCartError.observe(viewLifecycleOwner, Observer { error ->
            onAddToCartError(error)
        })
        model.addButtonVisible.observe(viewLifecycleOwner, Observer { shown ->
            requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd).isVisible = shown
            // Hides the bottom container only when both buttons are hidden. For example, if add is
            // hidden and reservation is visible, the container stays visible.
            requireView().findViewById<FrameLayout>(R.id.uiBottomButtonsContainer).isVisible =
                    requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd).isVisible ||
                    requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton).isVisible
        })
    }

    /**
     * Action to run after the terms are accepted. It is reset to emptyAction so that it runs at
     * most once.
     */
    private var pendingAction: () -> Unit = emptyAction

    /**
     * These item callbacks add the fragment's own cartId before calling the view model, so the
     * adapter only supplies item ids.
     */
    val removeAction: (Long) -> Unit = { cartItemId ->
        viewModel.removeItem(cartId, cartItemId)
    }
    val quantityAction: (Long, Int) -> Unit = { cartItemId, quantity ->
        viewModel.updateQuantity(cartId, cartItemId, quantity)
    }
    /**
     * Ignores the item id. Every item is selectable exactly when a reservation is active.
     * enabledCheck is read only when this is invoked, so its later declaration is fine.
     */
    val selectableAction: (Long) -> Boolean = { enabledCheck() }
    val enabledCheck: () -> Boolean =
        { viewModel.reservationActive.value == true }
    val checkedAction: (Long, Boolean) -> Unit = { cartItemId, isChecked ->
        viewModel.setItemChecked(cartId, cartItemId, isChecked)
    }
    val addItemAction: () -> Unit = {
        navigation.showAddItemScreen()
    }

    /**
     * Wraps the current values of the three fields, so a dialog replaced later is the one cleared.
     */
    private fun createDisposables() = CompositeDisposable(cartContentsDisposable, narcoticDisposable, outOfDistributionDisposable)

    private fun onAddToCartError(error: AddToCartError) {
        when(error) {
            // Both blocked and narcotic errors use the same dialog. Generic errors only get a
            // toast.
            AddToCartError.BlockedFromOrder, AddToCartError.NarcoticItem -> showNarcoticError()
            AddToCartError.OutOfDistribution -> showOutOfDistribution()
            is AddToCartError.Generic -> CustomToast.FACTORY.makeToastFromResource(
                context!!,
                R.string.preorder_cannot_add_this_item
            ).show()
        }
    }

    private fun showCartContents(items: List<CartItem>) {
        requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton).setVisible(true)
        requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd).setVisible(false)
        requireView().findViewById<ViewAnimator>(R.id.uiCartContentsAnimator).apply {
            // Child 1 holds the item list. The assignment is skipped when it is already shown.
            if (1 != displayedChild) displayedChild = 1
        }
        // Both this and setReservationState refresh the adapter. The item list is replaced on
        // every cartContents emission.
        adapter.submitListAndClear(items)
    }

    private fun setReservationState(active: Boolean) {
        // The options menu exists only while a reservation is active. onPrepareOptionsMenu then
        // lets PreorderMenu adjust it.
        setHasOptionsMenu(active)
        // Rebinds all rows, so selectable rows pick up the new enabledCheck result.
        adapter.notifyDataSetChanged()
        if (active) {
            requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton)
                .setText(R.string.preorder_make_reservation)
            requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton)
                .setOnClickListener {
                    // Tracking and navigation run only after the terms are accepted, possibly
                    // later through onTermsAndConditionsAccepted.
                    runIfTermsAccepted {
                        trackingManager.trackReservation()
                        navigation.makeReservation(cartId)
                    }
                }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton)
                .setText(R.string.preorder_renew_reservation)
            requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton)
                .setOnClickListener {
                    // The confirmation screen runs the block, and only then is the terms check
                    // applied before reloading the previous cart.
                    navigation.showLoadPreviousCartScreen(context!!) {
                        runIfTermsAccepted {
                            viewModel.loadPreviousCart(cartId)
                        }
                    }
                }
        }
    }

    private fun showEmptyCart() {
        requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton).setVisible(false)
        requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd).setVisible(true)
        requireView().findViewById<ViewAnimator>(R.id.uiCartContentsAnimator).apply {
            // Child 0 is the empty-cart page.
            if (0 != displayedChild) displayedChild = 0
        }
        navigation.popbackMakeReservation()
    }

    /**
     * Same comparison as enabledCheck: a null terms state counts as not accepted, so the dialog
     * opens and the function waits in pendingAction.
     */
    private fun runIfTermsAccepted(function: () -> Unit) {
        if(viewModel.termsAccepted.value == true) {
            function.invoke()
        } else {
            showTermsAndConditions(function)
        }
    }

    private fun openAddItemScreen() = navigation.showAddItemScreen()

    private fun showNarcoticError() {
        // Disposes any earlier narcotic dialog before showing a new one, keeping at most one
        // tracked.
        narcoticDisposable.dispose()
        narcoticDisposable = cannotAddNarcoticDrugScreen.show()
    }

    private fun showOutOfDistribution() {
        outOfDistributionDisposable.dispose()
        outOfDistributionDisposable = outOfDistributionScreen.show()
    }

    /**
     * Called without an argument from the overlay click, so acceptance then runs nothing extra.
     */
    private fun showTermsAndConditions(function: () -> Unit = emptyAction) {
        pendingAction = function
        cartContentsDisposable = PreorderTermsDialog(this).showTermsAndConditions()
    }

    /**
     * Reloads on every resume, including when returning from the search or reservation screens.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadCart(cartId)
        viewModel.reload()
    }

    override fun onDestroyView() {
        // clear() disposes every wrapped Disposable, dismissing dialogs tied to the old view.
        createDisposables().clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd).setOnClickListener {
            runIfTermsAccepted {
                openAddItemScreen()
            }
        }
        // The view model is assigned before any user click can reach viewModel, and observers are
        // registered against the new view lifecycle.
        ViewModelProviders.of(this, viewModelFactory)[CartContentsViewModel::class.java].also { model ->
            observeViewModel(model)
            viewModel = model
        }
        // The injected adapter and animator are attached each time a view is created.
        requireView().findViewById<RecyclerView>(R.id.uiCartContents).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.uiCartContents).itemAnimator = itemAnimator
        themer.tintBackgrounds(
            requireView().findViewById<AppCompatButton>(R.id.uiCartContentsAdd),
            requireView().findViewById<AppCompatTextView>(R.id.uiMakeReservationButton)
        )
    }

    /**
     * Items picked in the search screen are added to this fragment's cart.
     */
    override fun onItemsReturned(items: List<Item>) {
        viewModel.addItems(cartId, items)
    }

    override fun onTermsAndConditionsAccepted() {
        // The parked action runs before the view model records acceptance, then it is cleared. For
        // example, an add tap made before acceptance opens the add screen once.
        pendingAction.invoke()
        viewModel.onTermsAccepted()
        pendingAction = emptyAction
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This menu item does the same as the add button, including the terms check.
        return if(item.itemId == R.id.cartContentsAdd) {
            runIfTermsAccepted {
                openAddItemScreen()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        preorderMenu.onPrepareMenu(menu)
    }
}

/*
 * Shows the special offers and lets the user add them to a cart. A view model publishes offers,
 * loading state, cart count, terms acceptance and add-to-cart results as LiveData, and this
 * fragment observes them once its view exists. A ViewAnimator switches between the offers page
 * (child 0) and the error page (child 1). Cart actions are gated by terms acceptance: the action
 * is stored as pending, the terms screen is shown, and the action runs from
 * `onTermsAndConditionsAccepted`. Changes to the cart count or to acceptance invalidate the
 * options menu, which rebuilds the cart badge and its click listener.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.CartCountFormatter
import norlator.mobile.wub.de.apothekeelixier.commons.NotFoundDialog
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.OfferValidity
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerController
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOffer
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.isNotFoundError
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_special_offers.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

@Suppress("TooManyFunctions")
class SpecialOffersFragment :
    BaseFragment(R.layout.fragment_special_offers),
    TermsAndConditionsFragment.Callback {

    /**
     * These lateinit fields throw UninitializedPropertyAccessException if they are read before
     * injection, and onViewCreated reads several of them.
     */
    @Inject
    lateinit var specialOffersTermsScreen: SpecialOffersTermsScreen

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var animatedActionScreen: ActionDialogLauncher

    @Inject
    lateinit var navigationDrawer: NavigationDrawerController

    @Inject
    lateinit var deviceType: DeviceType

    /**
     * This field is assigned in onViewCreated, so the menu, click and lifecycle methods that read
     * it must not run earlier.
     */
    private lateinit var viewModel: SpecialOffersViewModel

    /**
     * Sets the number of columns used for the tablet grid.
     */
    @Suppress("PrivatePropertyName")
    private val GRID_SPAN_COUNT = 2

    /**
     * Each handle starts empty, so disposing it before the first dialog does nothing. Each later
     * dialog disposes the one it replaces.
     */
    private var errorDialog: Disposable = Disposables.empty()
    private var termsDisposable: Disposable = Disposables.empty()
    private var cartDisposable: Disposable = Disposables.empty()

    /**
     * Holds the action deferred until terms are accepted. It is reset to the empty callback after
     * it runs.
     */
    private var pendingAction: () -> Unit = emptyCallback

    /**
     * Gives the offer view holders access to the theme.
     */
    internal val themeApplier: ThemeColorApplier
        get() = themer

    /**
     * `displayedChild` is written only when the page actually changes.
     */
    private fun  showOffersPage(animator: ViewAnimator) {
        if (0 != animator.displayedChild) {
            animator.displayedChild = 0
        }
    }

    private fun  showErrorPage(animator: ViewAnimator) {
        if (1 != animator.displayedChild) {
            animator.displayedChild = 1
        }
    }

    /**
     * Returns an empty string when both dates are missing. Otherwise a missing side prints "??",
     * for example "dd.MM.yyyy - ??" when `until` is null.
     */
    internal fun formatValidity(validity: OfferValidity, format: SimpleDateFormat): CharSequence = when {
        validity.from == null && validity.until == null -> ""
        else -> (validity.from?.let { format.format(it) } ?: "??") + " - " + (validity.until?.let { format.format(it) } ?: "??")
    }

    /**
     * Tablets get a two-column grid and other devices a single-column list.
     */
    private fun createLayoutManager(): RecyclerView.LayoutManager = when {
        deviceType.isTablet() ->
            GridLayoutManager(requireContext(), GRID_SPAN_COUNT)
        else ->
            LinearLayoutManager(requireContext())
    }

    /**
     * Comparing with `true ==` treats a null LiveData value as not accepted. In that case the
     * function waits for the terms screen with acceptance required.
     */
    internal fun runAfterTermsAccepted(function: () -> Unit) =
        if (true == viewModel.termsAccepted().value) {
            function()
        } else {
            requestTerms(true, function)
        }

    /**
     * The adapter is lazy, so it is built on its first use in onViewCreated. One instance serves
     * the fragment for its whole lifetime.
     */
    private val offersAdapter by lazy {
        TypedViewHolderAdapter.Builder<SpecialOffer>()
            .apply {
                addBinding(
                    OfferViewHolderFactory(
                        R.layout.li_special_offer,
                        SpecialOffer::class.java,
                        this@SpecialOffersFragment
                    )
                )
            }
            .build()
    }

    /**
     * Observers are tied to `viewLifecycleOwner`, so they are removed together with the view.
     * Changes to the cart count and to acceptance call `invalidateOptionsMenu`, which leads to
     * onPrepareOptionsMenu redrawing the badge.
     */
    private val observerBinder: (SpecialOffersViewModel) -> Unit = {viewModel ->
        viewModel.cartItemCount().observe(viewLifecycleOwner, Observer {
            requireActivity().invalidateOptionsMenu()
        })

        viewModel.loading().observe(viewLifecycleOwner, Observer { isLoading ->
            loadingLayout.setLoadingVisible(isLoading)
        })

        viewModel.addToCartError().observe(viewLifecycleOwner, Observer {
            // The offer and quantity travel with the error so that a retry can repeat the same
            // request.
            val (offer, quantity, error) = it
            AppLog.e(null, "addToCartError", error)
            showAddToCartError(error, offer, quantity)
        })

        viewModel.addToCartSuccess().observe(viewLifecycleOwner, Observer {
            // Any success dialog still open is disposed before the next one is shown.
            cartDisposable.dispose()
            cartDisposable = animatedActionScreen.showDialogUnlessPhone(R.string.special_offers_add_to_cart_success, {})
        })

        viewModel.offers().observe(viewLifecycleOwner, Observer {
            // Every emitted offer list returns the view to the offers page, while a load error
            // switches it to the error page.
            showOffersPage(uiSpecialOffersAnimator)
            offersAdapter.setItems(it)
        })

        viewModel.loadError().observe(viewLifecycleOwner, Observer {
            showErrorPage(uiSpecialOffersAnimator)
        })

        viewModel.termsAccepted().observe(viewLifecycleOwner, Observer {
            requireActivity().invalidateOptionsMenu()
        })
    }

    /**
     * Results arrive asynchronously through the addToCartSuccess and addToCartError observers.
     */
    internal fun addToCart(offer: Offer, amount: Int) {
        viewModel.addToCart(offer, amount)
    }

    private fun bindCartBadge(menuItem: MenuItem) {
        // The cast requires the cart menu item's action view to be a FrameLayout.
        val view = menuItem.actionView as FrameLayout
        view.findViewById<TextView>(R.id.uiCartBadgeText).setVisible(
            CartCountFormatter.hasItems(
                viewModel.cartItemCount().value
            )
        )
        // The icon tint and the count text are updated only while the badge is visible, that is,
        // when the cart has items.
        if (view.findViewById<TextView>(R.id.uiCartBadgeText).isVisible) {
            view.findViewById<ImageView>(R.id.uiCartBadgeIcon)
                .setColorFilter(themer.getOnPrimaryColor())
            view.findViewById<TextView>(R.id.uiCartBadgeText).text =
                CartCountFormatter.valueOrZero(viewModel.cartItemCount().value).toString()
        }
        // The listener is rebuilt on every menu preparation, so it follows the current acceptance
        // state.
        setCartClickListener(view)
    }

    private fun setCartClickListener(view: FrameLayout) {
        // The branch is chosen when the badge is bound. After terms are accepted, the menu
        // invalidation swaps in the direct listener.
        view.setOnClickListener(when {
            true == viewModel.termsAccepted().value -> {
                View.OnClickListener {
                    openCartOverview()
                }
            }
            else ->
                View.OnClickListener {
                    runAfterTermsAccepted {
                        openCartOverview()
                    }
                }
        })
    }

    private fun showAddToCartError(e: Throwable, offer: Offer, amount: Int) {
        // A not-found error shows an informational dialog. Any other error offers a retry that
        // calls addToCart again with the same offer and amount.
        errorDialog.dispose()
        errorDialog = when {
            isNotFoundError(e) -> NotFoundDialog(requireContext()).showNotFound()
            else -> RetryConnectionDialog(requireContext(), {
                addToCart(offer, amount)
            }).showConnectionRetry()
        }
    }

    /**
     * A new request overwrites any earlier pending action and disposes the previous terms screen.
     */
    private fun requestTerms(requireAcceptance: Boolean, function: () -> Unit) {
        pendingAction = function
        termsDisposable.dispose()
        termsDisposable = specialOffersTermsScreen.show(this, requireAcceptance)
    }

    /**
     * The pending action runs before the view model records acceptance, and it is then cleared so
     * it cannot run twice.
     */
    override fun onTermsAndConditionsAccepted() {
        pendingAction()
        viewModel.onTermsAccepted()
        pendingAction = emptyCallback
    }

    private fun openCartOverview() =
        CartOverviewDialog().show(childFragmentManager, "CART_OVERVIEW")

    /**
     * Offers are reloaded on every start, so the list refreshes each time the screen returns to
     * the foreground.
     */
    override fun onStart() {
        super.onStart()
        viewModel.loadOffers()
    }

    override fun getAppNavigation() = AppNavigation.SPECIAL_OFFERS

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager =
            createLayoutManager()
        recyclerView.adapter = offersAdapter
        // The reload control on the error page requests the offers again.
        uiSpecialOffersReload.onReload = {
            viewModel.loadOffers()
        }
        themer.tintBackgrounds(uiSpecialOffersReload)
        // The local value shadows the field. Observers are bound to the instance before the field
        // is assigned, and `initialize` runs only after the field is set.
        val viewModel = ViewModelProviders.of(this, viewModelFactory)
            .get(SpecialOffersViewModel::class.java).also {
                observerBinder(it)
            }

        this.viewModel = viewModel
        viewModel.initialize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This enables the options menu that holds the cart badge and the terms item.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.special_offers, menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any add-to-cart dialogs still open are closed when the fragment is destroyed.
        errorDialog.dispose()
        cartDisposable.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_offer_license -> {
            // The terms are shown for reading only: acceptance is not required and nothing is
            // pending.
            requestTerms(false, emptyCallback)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * This runs after each `invalidateOptionsMenu` and rebinds the badge to the current cart
     * count.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val cartMenuItem = menu.findItem(R.id.menu_cart_badge)
        bindCartBadge(cartMenuItem)
    }

    companion object {

        @JvmStatic
        fun newInstance(): Fragment = SpecialOffersFragment()

        /**
         * Placeholder action used while no action is pending.
         */
        private val emptyCallback = {}

        /**
         * A single shared instance is used. SimpleDateFormat is not thread-safe, so it must be
         * used from one thread only.
         */
        internal val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
    }
}

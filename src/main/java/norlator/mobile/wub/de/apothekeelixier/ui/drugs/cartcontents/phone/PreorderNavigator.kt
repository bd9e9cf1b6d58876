/*
 * Handles preorder navigation for the phone cart screen through one FragmentManager. It swaps cart
 * and reservation fragments into a single container and hands branch choice to a
 * PreorderBranchPickerImpl built on the same manager. Work started by the loader and the
 * previous-cart dialog is held in one disposable slot, so starting either one disposes the last.
 * Entry without a cart falls back to launching MainActivity at the preorder navigation URI, and
 * both restart and popbackToCartList go through start.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone

import android.content.Context
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.containsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.AddItemLoader
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.LoadPreviousCartDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPicker
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPickerImpl
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class PreorderNavigator @Inject constructor(
        private val fragmentManager: FragmentManager,
        private val context: Context) : PreorderNavigation, PreorderBranchPicker {

    private val branchPicker = PreorderBranchPickerImpl(fragmentManager)
    override val appNavigation: AppNavigation
        get() = AppNavigation.PREORDER

    override fun showAddItemScreen() {
        // The old subscription is disposed first so only one loader or dialog is alive at a time.
        // The field starts as Disposables.empty(), so the first dispose does nothing.
        pendingDisposable.dispose()
        pendingDisposable = AddItemLoader(fragmentManager).load()
    }

    /**
     * Shared by showAddItemScreen and showLoadPreviousCartScreen and holds whichever of them ran
     * last.
     */
    private var pendingDisposable: Disposable = Disposables.empty()
    override fun showLoadPreviousCartScreen(context: Context, onShowPrevious: () -> Unit) {
        pendingDisposable.dispose()
        pendingDisposable = LoadPreviousCartDialog(context, onShowPrevious).show()
    }

    override fun popbackToCartList() {
        // Calls start without passing a cart id.
        restart()
    }

    override fun restart() {
        start()
    }

    override fun openCart(cartId: Long) {
        with(fragmentManager) {
            // If a CartContentsFragment is already present, the top back-stack entry is popped
            // synchronously before the new cart is shown, and the new fragment is passed with
            // addToBackStack = false.
            if (containsFragment(CartContentsFragment::class)) {
                popBackStackImmediate()
            }

            FragmentReplacer(
                    fragmentManager = this,
                    destinationFragment = CartContentsFragment.newInstance(cartId),
                    containerViewId = R.id.uiCartContentsMainContainer,
                    addToBackStack = false
            )
                    .show()
        }
    }

    override fun pickPreorderBranch(cartId: Long) {
        branchPicker.pickPreorderBranch(cartId)
    }

    override fun start(cartId: Long) {
        // -1 means that no cart was given
        if (cartId == -1L) {
            // Example: start(-1L) launches MainActivity with the string resolved from PREORDER's
            // intentNavigationUri, while start(42L) calls openCart(42L) in place.
            MainActivity.launch(
                    context,
                    context.getString(AppNavigation.PREORDER.intentNavigationUri)
            )
        } else {
            openCart(cartId)
        }
    }

    /**
     * The reservation screen uses the same container as the cart and is shown with a slide-up
     * animation.
     */
    override fun makeReservation(cartId: Long) {
        with(fragmentManager) {
            FragmentReplacer(
                    fragmentManager,
                    MakeReservationFragment.newInstance(cartId),
                    R.id.uiCartContentsMainContainer)
                    .show(SlideUpAnimator.INSTANCE)
        }
    }

    override fun popbackMakeReservation() {
        with(fragmentManager) {
            // Pops only when a MakeReservationFragment is present, so calling this at any other
            // time does nothing.
            if (containsFragment(MakeReservationFragment::class)) {
                popBackStackImmediate()
            }
        }
    }
}

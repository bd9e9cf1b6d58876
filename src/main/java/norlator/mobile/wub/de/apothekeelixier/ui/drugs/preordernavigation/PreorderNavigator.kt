/*
 * Handles preorder navigation for the standalone preorder screen, where the cart list fills the
 * main container and a cart opens in its own CartContentsActivity rather than as a fragment.
 * restart relaunches MainActivity with the preorder navigation URI instead of rebuilding fragments
 * in place. Branch picking is delegated to PreorderBranchPickerImpl, and the load-previous-cart
 * dialog subscription is kept in one disposable.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation

import android.content.Context
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.LoadPreviousCartDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPicker
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPickerImpl
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class PreorderNavigator(
  private val fragmentManager: FragmentManager,
  private val context: Context) : PreorderNavigation, PreorderBranchPicker by PreorderBranchPickerImpl(fragmentManager) {

  override val appNavigation: AppNavigation = AppNavigation.PREORDER

  /**
   * Disposables.empty() is not yet disposed, but disposing it has no effect, so the first dispose
   * call is harmless.
   */
  private var disposable: Disposable = Disposables.empty()

  override fun start(jumpToCartId: Long) {
    FragmentReplacer(fragmentManager, CartListFragment.newInstance(), R.id.uiPreorderMainContainer).show(SlideUpAnimator.INSTANCE)
    if (jumpToCartId != -1L) {
      openCart(jumpToCartId)
    }
  }

  override fun restart() {
    // The URI string is resolved from the PREORDER resource id through the constructor's context.
    MainActivity.launch(context, context.getString(AppNavigation.PREORDER.intentNavigationUri))
  }

  override fun openCart(cartId: Long) {
    // Each call starts the activity, with no check for a cart that is already open.
    CartContentsActivity.start(context, cartId)
  }

  /**
   * Uses the context passed in, not the constructor's context, to build the dialog, and drops any
   * earlier dialog subscription first.
   */
  override fun showLoadPreviousCartScreen(context: Context, onShowPrevious: () -> Unit) {
    disposable.dispose()
    disposable = LoadPreviousCartDialog(context, onShowPrevious).show()
  }

  override fun showAddItemScreen() {
  }

  override fun makeReservation(cartId: Long) {
  }

  override fun popbackMakeReservation() {
  }

  override fun popbackToCartList() {
  }
}

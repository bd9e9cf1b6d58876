/*
 * Handles preorder navigation for the My Medicines screen, where the cart list, the cart contents
 * and the reservation each sit in their own container under one fragment manager. start puts the
 * cart list in place and remembers that transaction's id, so a later start first pops back to it.
 * openCart and makeReservation skip adding a fragment when the same cart is already shown. Branch
 * picking is delegated to PreorderBranchPickerImpl. Dialog and loader subscriptions share one
 * disposable, which is disposed before each new one is stored.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import norlator.mobile.wub.de.apothekeelixier.commons.CartCountFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.AddItemLoader
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.LoadPreviousCartDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideLeftAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPicker
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPickerImpl
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import kotlin.reflect.KClass

internal class MyMedicinesNavigator(
  private val fragmentManager: FragmentManager
) : PreorderNavigation, PreorderBranchPicker by PreorderBranchPickerImpl(fragmentManager) {

  override val appNavigation = AppNavigation.MY_MEDICINES

  /**
   * Holds the id returned by the last cart list transaction; start only pops back to it when
   * CartCountFormatter.isValid accepts it.
   */
  private var cartTransactionId: Int = 0
  /**
   * Starts out already disposed, so the first dispose call in the show methods has nothing to
   * cancel.
   */
  private var disposable: Disposable = Disposables.disposed()

  override fun start(jumpToCartId: Long) {
    if (CartCountFormatter.isValid(cartTransactionId)) {
      FragmentUtils2.popBackStack(fragmentManager, cartTransactionId)
    }
    cartTransactionId = FragmentReplacer(fragmentManager, CartListFragment.newInstance(), R.id.uiPreorderCartList, addToBackStack = false).show(SlideLeftAnimator.INSTANCE).transactionId()
    // -1 means no cart should be opened after the list is shown.
    if (jumpToCartId != -1L) {
      openCart(jumpToCartId)
    }
  }

  /**
   * Removes the first fragment of the given class in its own committed transaction. Callers check
   * hasFragment first.
   */
  private fun removeFragment(manager: FragmentManager, kc: KClass<out Fragment>) {
    val transaction = manager.beginTransaction()
    val fragment = FragmentUtils2.findFragment(manager, kc)
    transaction.remove(fragment)
    transaction.commit()
  }

  override fun restart() {
    // Calls start without an explicit cart id, which pops back to the remembered cart list
    // transaction and adds a fresh list.
    start()
  }

  override fun makeReservation(cartId: Long) {
    if(FragmentUtils2.hasFragment(fragmentManager, MakeReservationFragment::class)) {
      val makeReservationFragment = FragmentUtils2.findFragment(fragmentManager, MakeReservationFragment::class) as MakeReservationFragment
      // A reservation already open for this cart is kept as is; otherwise a new one replaces the
      // finalize container.
      if(makeReservationFragment.cartIdValue == cartId) {
        return
      }
    }

    FragmentReplacer(fragmentManager, MakeReservationFragment.newInstance(cartId), R.id.uiPreorderFinalize).show(SlideLeftAnimator.INSTANCE)
  }

  override fun openCart(cartId: Long) {
    // Only a reservation for a different cart is popped off the back stack. A reservation for the
    // same cart stays open.
    if(FragmentUtils2.hasFragment(fragmentManager, MakeReservationFragment::class)) {
      val makeReservationFragment = FragmentUtils2.findFragment(fragmentManager, MakeReservationFragment::class) as MakeReservationFragment
      if(makeReservationFragment.cartIdValue != cartId) {
        // Pops the top back stack entry before the other cart's contents are shown.
        fragmentManager.popBackStack()
      }
    }

    if(FragmentUtils2.hasFragment(fragmentManager, CartContentsFragment::class)) {
      val cartContentsFragment = FragmentUtils2.findFragment(fragmentManager, CartContentsFragment::class) as CartContentsFragment
      if(cartContentsFragment.currentCartId == cartId) {
        return
      }
    }

    // The tag joins the class's qualified name and the cart id, so cart 42 is tagged as the
    // qualified name followed by "/42".
    FragmentReplacer(
        fragmentManager,
        CartContentsFragment.newInstance(cartId),
        R.id.uiPreorderMedicamentsList,
        CartContentsFragment::class.qualifiedName + "/" + cartId
    ).show(SlideLeftAnimator.INSTANCE)
  }

  override fun popbackMakeReservation() {
    if (FragmentUtils2.hasFragment(fragmentManager, MakeReservationFragment::class)) {
      removeFragment(fragmentManager, MakeReservationFragment::class)
    }
  }

  override fun popbackToCartList() {
    // The reservation is removed first, then the cart contents, which leaves only the cart list.
    popbackMakeReservation()
    if (FragmentUtils2.hasFragment(fragmentManager, CartContentsFragment::class)) {
      removeFragment(fragmentManager, CartContentsFragment::class)
    }
  }

  override fun showLoadPreviousCartScreen(context: Context, onShowPrevious: () -> Unit) {
    // Disposes the earlier dialog or loader subscription so at most one is held at a time.
    disposable.dispose()
    disposable = LoadPreviousCartDialog(context, onShowPrevious).show()
  }

  override fun showAddItemScreen() {
    disposable.dispose()
    disposable = AddItemLoader(fragmentManager).load()
  }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPicker

/**
 * The screens of the preorder: the cart list, one cart's contents and the reservation form. Phones
 * and tablets place them differently. A cart id of -1 means "no cart".
 */
interface PreorderNavigation : PreorderBranchPicker {

    /** The drawer entry the preorder screen belongs to. */
    val appNavigation: AppNavigation

    /** Shows the cart list, then opens the given cart unless it is -1. */
    fun start(cartId: Long = -1L)

    /** Opens the preorder screen with the cart list only. */
    fun openPreorder() = start(-1L)

    /** Opens the preorder screen anew, as after a sent reservation. */
    fun restart()

    fun openCart(cartId: Long)

    fun showLoadPreviousCartScreen(context: Context, onShowPrevious: () -> Unit)

    fun showAddItemScreen()

    fun makeReservation(cartId: Long)

    fun popbackMakeReservation()

    fun popbackToCartList()
}

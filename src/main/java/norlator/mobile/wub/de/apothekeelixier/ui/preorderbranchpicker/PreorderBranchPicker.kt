package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

/** Lets the user choose the branch of the pharmacy where a cart is picked up. */
interface PreorderBranchPicker {

    fun pickPreorderBranch(cartId: Long)
}

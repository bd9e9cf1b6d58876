package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.showIn

/** Picks the branch in a bottom sheet over the screens of the fragment manager. */
class PreorderBranchPickerImpl(private val fragmentManager: FragmentManager) : PreorderBranchPicker {

    override fun pickPreorderBranch(cartId: Long) {
        PreorderBranchPickerFragment.newInstance(cartId).showIn(fragmentManager)
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.TintableBackgroundView
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.customview.WubCollapsingToolbar

/**
 * Base of the details screens of an item (drug, photo, note): the list hosting them asks them to
 * reload their item, and [toolbarHelper] themes their action buttons and header.
 */
abstract class BaseDrugDetailsFragment(@LayoutRes layoutId: Int) : BaseFragment(layoutId) {

    val toolbarHelper by lazy { ToolbarHelper() }

    /** Shows the item's current state again, e.g. after the list changed it. */
    open fun refreshItemState() = refreshItemDetails()

    open fun loadItem() {}

    open fun refreshItemDetails() = loadItem()

    /** Themes the action bar of a details screen in the pharmacy's colours. */
    inner class ToolbarHelper {

        fun bindAddButtons(portrait: View?, landscape: View?) =
            themer.applyLightButtonStyle(portrait as? AppCompatTextView, landscape as? AppCompatTextView)

        fun bindReservationButtons(reservation: View?, confirm: View?) =
            themer.tintBackgrounds(reservation as? TintableBackgroundView, confirm as? TintableBackgroundView)

        fun bindCollapsingToolbar(collapsingToolbar: WubCollapsingToolbar?) =
            themer.styleCollapsingToolbars(collapsingToolbar)
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.view.View
import android.view.ViewGroup

/** Layout changes of the tablet drawer's panes. */
object LayoutHelper {

    /**
     * Moves the view's start edge right of the collapsed drawer strip of [width] pixels, so the
     * content and its overlay begin where the strip ends.
     */
    fun applyWidth(view: View, width: Int) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.marginStart = width
        params.leftMargin = width
        view.layoutParams = params
    }
}

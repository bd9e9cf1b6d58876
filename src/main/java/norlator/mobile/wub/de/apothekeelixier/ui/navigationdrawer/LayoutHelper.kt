package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.view.View

/** Layout changes of the tablet drawer's panes. */
object LayoutHelper {

    /** Sets the view's width in pixels. */
    fun applyWidth(view: View, width: Int) {
        val params = view.layoutParams ?: return
        params.width = width
        view.layoutParams = params
    }
}

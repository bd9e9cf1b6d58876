package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders

import android.view.View
import android.view.ViewGroup

/** Builds the view of a page widget of the new issue reader. */
interface NorlatorViewBuilder<T> {
    fun getView(model: T, parentLayout: ViewGroup): View
}

package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views

import android.view.View
import android.view.ViewGroup

/** Builds the view of a new home-screen widget model; null leaves the widget out. */
interface NewViewBuilder<T> {
    fun getView(model: T, parent: ViewGroup): View?
}

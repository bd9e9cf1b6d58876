package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.SearchToolbarView
import javax.inject.Inject

/** The search box that the knowledge screen puts into the activity's toolbar; made on first use. */
class KnowledgeSearchMenu @Inject constructor(private val activity: AppCompatActivity) {

    private var view: SearchToolbarView? = null

    /** Null in an activity without a toolbar of its own (not a ToolbarBaseActivity). */
    val searchView: SearchToolbarView?
        get() {
            if (view == null) view = (activity as? ToolbarBaseActivity)?.let { host ->
                SearchToolbarView(host).also {
                    it.layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END)
                    host.addToolbarView(it)
                }
            }
            return view
        }

    /** Closes the box (which empties the search) and shows it only where [searchable]. */
    fun showFor(searchable: Boolean) {
        searchView?.apply {
            collapse()
            visibility = if (searchable) View.VISIBLE else View.GONE
        }
    }

    /** Takes the box out of the toolbar. */
    fun reset() {
        view?.let {
            it.collapse()
            (activity as? ToolbarBaseActivity)?.removeToolbarView(it)
        }
        view = null
    }
}

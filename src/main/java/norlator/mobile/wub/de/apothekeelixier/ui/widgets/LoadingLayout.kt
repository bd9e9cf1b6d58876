/*
 * Lays a loading view over the layout's children. The view is inflated on first use and added as
 * the last child on the first show or hide. After that it is only switched between VISIBLE and
 * GONE.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** A layout whose content can be covered by a loading spinner that also takes the touches. */
class LoadingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The view is clickable, so while it is visible it receives touches and they do not reach the
     * content underneath. It starts GONE, so adding it shows nothing until asked.
     */
    private val loadingView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.loadinglayout_loading, this, false).also {
            it.isClickable = true
            it.visibility = View.GONE
        }
    }

    var isLoadingVisible: Boolean
        get() = loadingView.parent != null && loadingView.visibility == View.VISIBLE
        /**
         * The property setter needs its own JVM name because setLoadingVisible(boolean) already
         * has the signature the setter would get.
         */
        @JvmName("applyLoadingVisible")
        set(value) = setLoadingVisible(value)

    fun setLoadingVisible(visible: Boolean) {
        if (loadingView.parent == null) addView(loadingView)
        // Kept above content added later.
        loadingView.bringToFront()
        loadingView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

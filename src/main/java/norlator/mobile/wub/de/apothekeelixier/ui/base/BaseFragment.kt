package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.material.tabs.TabLayout
import dagger.android.support.DaggerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyWithReloadView
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStateListener
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/**
 * Base of the app's screens: injected (with the activity's [themer] and the [trackingManager]),
 * inflates [layoutRes] (none for -1), caches looked-up views until the view is destroyed, and names
 * the navigation entry it belongs to.
 */
abstract class BaseFragment @JvmOverloads constructor(
    @LayoutRes private val layoutRes: Int = -1
) : DaggerFragment() {

    private var viewCache: HashMap<Int, View?>? = null

    @Inject
    lateinit var themer: ThemeColorApplier

    @Inject
    lateinit var trackingManager: TrackingManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (layoutRes != -1) inflater.inflate(layoutRes, container, false) else null
    }

    /** The toolbar's title and the drawer's selection follow the screen shown. */
    override fun onResume() {
        super.onResume()
        (activity as? ToolbarBaseActivity)?.updateToolbarTitle()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /** The navigation entry the toolbar and drawer show for this screen; NO_NAVIGATION leaves the activity's. */
    open fun getAppNavigation(): AppNavigation = AppNavigation.NO_NAVIGATION

    open fun findCachedView(@IdRes id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache[id] ?: view?.findViewById<View>(id)?.also { cache[id] = it }
    }

    @Suppress("UNCHECKED_CAST")
    open fun <T : View> findViewByIdCached(@IdRes id: Int): T? = findCachedView(id) as T?

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /** Dismisses the screen's dialogs when the fragment is destroyed, and themes its reload views and tabs. */
    inner class ScreenDialogs {
        private val dialogs = mutableListOf<Dialog>()

        init {
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) dialogs.onEach { it.dismiss() }.clear()
            })
        }

        fun register(dialog: Dialog) { dialogs += dialog }

        fun attachReloadView(view: WubEmptyWithReloadView) = themer.tintBackgrounds(view)

        fun trackTabLayout(tabLayout: TabLayout) = themer.tintTabLayouts(tabLayout)

        /** The shown content may change the toolbar's menu. */
        fun onContentShown() = activity?.invalidateOptionsMenu()
    }

    // The screen's dialog keeper.
    val dialogHelper by lazy { ScreenDialogs() }

    @Inject
    lateinit var securityStateListener: SecurityStateListener
}

/*
 * Adds a toolbar and a navigation drawer to BaseActivity. In onCreate, a drawer-enabled activity
 * loads the pharmacy once and then builds the drawer around the root of its layout, while any
 * other activity makes its plain toolbar the action bar. On each start the navigation is taken
 * from the current fragment or from the activity's default, and the title is updated. The matching
 * drawer item is selected at once, or kept as pending until setupDrawer builds the drawer. Back
 * presses go to the drawer controller first.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.balysv.materialmenu.MaterialMenuDrawable.IconState
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerController
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.ToolbarTitleHandler
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class ToolbarBaseActivity constructor(
    layoutRes: Int
) : BaseActivity(layoutRes) {

    /**
     * Backs isDrawerEnabled, which subclasses may override.
     */
    private var drawerEnabled = false
    /**
     * A drawer selection that waits for the drawer, which is built only after the pharmacy
     * arrives. It is cleared once applied.
     */
    private var pendingNavigation: AppNavigation? = null
    /**
     * Starts as an empty disposable, so dispose can be called before any load has begun.
     */
    private var pharmacyDisposable: Disposable = Disposables.empty()

    @Inject
    lateinit var toolbarTitleHandler: ToolbarTitleHandler

    @Inject
    lateinit var pharmacyManager: PharmacyManager

    @Inject
    lateinit var navigationDrawer: NavigationDrawerController

    /**
     * Disposing here stops a pending pharmacy load from building a drawer into a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pharmacyDisposable.dispose()
    }

    open fun getDefaultNavigation(): AppNavigation {
        return AppNavigation.NO_NAVIGATION
    }

    /**
     * The current fragment wins if it is a BaseFragment whose navigation is not NO_NAVIGATION.
     * Otherwise the activity default is used, which is NO_NAVIGATION unless a subclass overrides
     * it.
     */
    fun resolveNavigation(): AppNavigation {
        val currentFragment = FragmentUtils2.getCurrentFragment(supportFragmentManager)
        if (currentFragment is BaseFragment) {
            if (currentFragment.getAppNavigation() !== AppNavigation.NO_NAVIGATION) {
                return currentFragment.getAppNavigation()
            }
        }
        return getDefaultNavigation()
    }

    private fun setupNavigationDrawer(
        activity: ToolbarBaseActivity,
        contentLayout: ViewGroup,
        pharmacyDetails: PharmacyDetails,
        icon: IconState,
        saveInstanceState: Bundle?
    ) {
        navigationDrawer.setUpDrawer(activity, contentLayout, pharmacyDetails, icon, saveInstanceState)
        applyPendingNavigation(navigationDrawer)
    }

    /**
     * The title style is applied on every call. The pending item is selected by its id as a Long,
     * and it is cleared even when the drawer is null, so it is not tried again.
     */
    protected open fun applyPendingNavigation(navigationController: NavigationDrawerController) {
        applyTitleStyle(R.style.Title)
        if (pendingNavigation != null) {
            val drawer = navigationController.drawer
            if (drawer != null) {
                drawer.setSelection(pendingNavigation!!.id.toLong(), false)
            }
            pendingNavigation = null
        }
    }

    open fun setupDrawer(
        activity: ToolbarBaseActivity,
        contentLayout: ViewGroup,
        pharmacyDetails: PharmacyDetails,
        icon: IconState = IconState.ARROW,
        saveInstanceState: Bundle? = null
    ) {
        setupNavigationDrawer(activity, contentLayout, pharmacyDetails, icon, saveInstanceState)
    }

    fun addToolbarView(view: View) {
        val toolbar = navigationDrawer.toolbar
        toolbar?.addView(view)
    }

    fun removeToolbarView(view: View) {
        val toolbar = navigationDrawer.toolbar
        toolbar?.removeView(view)
    }

    private fun applyTitleStyle(styleId: Int) {
        // setTextAppearance also sets the text colour from the style, so the on-primary colour is
        // applied after it to win.
        navigationDrawer.titleView?.setTextAppearance(this, styleId)
        navigationDrawer.titleView?.setTextColor(themer.getOnPrimaryColor())
    }

    /**
     * The let blocks end in assignments, which yield Unit rather than null, so the elvis chain
     * stops at the first view found. It tries the drawer title, then toolbar_title, and only if
     * neither exists uses the framework title. When a view was used, the framework title is
     * blanked so it does not show twice.
     */
    override fun setTitle(title: CharSequence) {
        navigationDrawer.titleView?.let {
            it.text = title.toString()
        } ?: findViewById<TextView>(R.id.toolbar_title)?.let {
            it.text = title
            it.setTextColor(themer.getOnPrimaryColor())
        } ?: run {
            super.setTitle(title)
            return
        }

        super.setTitle("")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home/up is treated as a back press, so the drawer gets the first chance to close.
        if (item.itemId == android.R.id.home) {
            handleHomeUp()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun handleHomeUp() {
        onBackPressed()
    }

    open val isDrawerEnabled: Boolean
        get() = drawerEnabled

    /**
     * Any earlier load is disposed first, and take(1) uses only the first pharmacy emitted. The
     * drawer wraps the first child of android.R.id.content, which is the layout root. If there is
     * no such child, nothing is built. Errors go to ErrorConsumer with the given message.
     */
    private fun loadPharmacy() {
        pharmacyDisposable.dispose()
        pharmacyDisposable = pharmacyManager.pharmacy.applySchedulers()
            .take(1)
            .subscribe(Consumer { pharmacyDetails ->
                val contentView: ViewGroup? = findViewById(android.R.id.content)
                val contentLayout = contentView!!.getChildAt(0) as ViewGroup?
                contentLayout?.let {
                    if (isDrawerEnabled) {
                        setupDrawer(this, contentLayout, pharmacyDetails)
                    }
                }
            }, ErrorConsumer("Error in subscribeLoadPharmacy"))
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs even when BaseActivity.onCreate returned early for a wrong orientation.
        if (isDrawerEnabled) {
            loadPharmacy()
        } else {
            // Without the drawer the plain toolbar becomes the action bar
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            if (toolbar != null) {
                themer.tintToolbars(toolbar)
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setDisplayShowTitleEnabled(false)
            }
        }

        // Tablets that are not running in night mode
        if (isTablet()) {
            // The masked uiMode is compared with NIGHT_YES. NIGHT_NO and an undefined night mode
            // both get the day theme here.
            if ((resources.configuration.uiMode
                        and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
            ) {
                FragmentUtils.applyDayTheme(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        updateToolbarTitle()
    }

    fun updateToolbarTitle() {
        val navigation = resolveNavigation()
        // With NO_NAVIGATION the title and the drawer are left as they are.
        if (navigation != AppNavigation.NO_NAVIGATION) {
            toolbarTitleHandler.updateTitle(navigation)

            if (isDrawerEnabled) {
                // Before loadPharmacy has built the drawer, the item is stored and
                // applyPendingNavigation selects it later.
                if (navigationDrawer.drawer == null) {
                    pendingNavigation = navigation
                } else {
                    navigationDrawer.selectDrawerItem(navigation.id.toLong(), false)
                }
            }
        }
    }

    override fun onBackPressed() {
        // super runs only when the drawer controller reports that it did not handle the press.
        if (!navigationDrawer.handleBackPress()) {
            super.onBackPressed()
        }
    }
}

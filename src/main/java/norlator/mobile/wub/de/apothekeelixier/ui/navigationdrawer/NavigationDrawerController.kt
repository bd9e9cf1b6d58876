package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import co.zsmb.materialdrawerkt.builders.drawer
import com.balysv.materialmenu.MaterialMenuDrawable
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.updatePadding
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * A class responsible for the navigation drawer
 */
class NavigationDrawerController(
    private val deviceType: DeviceType,
    val navigationHelper: PharmacyNavigator,
    pharmacyManager: PharmacyManager,
    val themer: ThemeColorApplier,
    val itemsInflater: NavigationDrawerInflater,
) {

    private lateinit var toolbarParent: LinearLayout
    var toolbar: Toolbar? = null
        private set
    var titleView: AppCompatTextView? = null
        private set
    private lateinit var drawerParent: FrameLayout

    var drawer: Drawer? = null
        private set

    private var tabletDrawer: CrossfaderController? = null

    private val titleBinder = ToolbarDrawerBinder(themer)

    // region Drawer
    private val isDrawerOpen: Boolean get() = if (deviceType.isTablet()) tabletDrawer != null && tabletDrawer!!.isPanelOpen() else drawer?.isDrawerOpen ?: false

    /**
     * Tries to close the drawer, if it exists and is opened to the user.
     *
     * @return whether the drawer was open before invoking this method.
     */
    fun tryCloseDrawer(): Boolean {
        return if (isDrawerOpen) {
            closeDrawerIfOpenTablet()
            true
        } else {
            false
        }
    }

    /**
     * Sets up the drawer with the appropriate listeners.
     *
     * @param activity the base activity for this drawer
     */
    fun setUpDrawer(activity: ToolbarBaseActivity, contentLayout: ViewGroup, pharmacyDetails: PharmacyDetails, icon: MaterialMenuDrawable.IconState, savedInstanceState: Bundle?) {
        AppLog.d(null, "Setting up the drawer")
        var isNewDrawer = false
        // Setup builds the drawer once. Later calls skip it, and isNewDrawer limits the padding
        // step below to a drawer built in this call.
        if (drawer == null) {
            isNewDrawer = true
            setupToolbar(activity, contentLayout)
            val drawerBuilder = activity.drawer {
                savedInstance = savedInstanceState
                translucentStatusBar = false
                // With NO_NAVIGATION the value passed is -1L. Otherwise it is the navigation id
                // widened to Long.
                selectedItem = (if (activity.resolveNavigation() == AppNavigation.NO_NAVIGATION) -1L else activity.resolveNavigation().id.toLong())
                actionBarDrawerToggleEnabled = false
                closeOnClick = false
                rootView = drawerParent
                drawerLayoutRes = R.layout.material_drawer_fits_not
                sliderBackgroundColor = ContextCompat.getColor(activity, R.color.surface).toLong()
                buildViewOnly = deviceType.isTablet()
                createItems(themer, itemsInflater.inflate(pharmacyDetails.appConfig))
                onItemClick { _, position, drawerItem ->
                    val identifier = drawerItem.identifier
                    val pos = AppNavigation.getById(identifier.toInt())
                    when (drawerItem) {
                        is ExpandableDrawerItem -> {
                            // Only the contact and settings groups open the drawer and scroll to their items
                            if (pos != AppNavigation.CONTACT_MENU_PARENT && pos != AppNavigation.SETTINGS) {
                                // Group headers other than contact and settings return here, so
                                // they never reach navigateTo.
                                return@onItemClick true
                            }
                            toggleDrawerIfClosed()
                            // The first non-null value wins. If drawerItems has 3 entries, the
                            // scroll position is 3, whatever getPosition(identifier) or the clicked
                            // position would give.
                            val scrollPosition = drawer?.drawerItems?.size ?: drawer?.getPosition(identifier) ?: position
                            drawer?.recyclerView?.smoothScrollToPosition(scrollPosition)
                            return@onItemClick true
                        }
                    }
                    // This is computed before navigateTo, so it compares against the navigation
                    // active at click time. It is also the listener's return value.
                    val isOtherNavigation = pos != activity.resolveNavigation()
                    // Close the drawer if the navigation helper asks for it
                    val openActivityNotSaveCurrentActivity =
                        navigationHelper.navigateTo(pos, pharmacyDetails)
                    if (openActivityNotSaveCurrentActivity) {
                        tryCloseDrawer()
                    }
                    // Don't save previous selection, if the user selected a navigation item outside the drawer navigation
                    if (!pos.outsideTheDrawer) {
                        drawer?.setSelection(drawerItem, false)
                    }
                    isOtherNavigation
                }
            }
            // Only tablets wrap the built drawer in a CrossfaderController. On phones tabletDrawer
            // stays null and the else branch binds through bindWithDrawerLayout.
            val attachTabletDrawer = if (deviceType.isTablet()) drawerBuilder else null
            attachTabletDrawer?.let { drawer: Drawer ->
                with(CrossfaderController()) {
                    // tabletDrawer is assigned before attachLayout, so it is non-null for the
                    // binding step that follows.
                    this@NavigationDrawerController.tabletDrawer = this
                    // Set the content of the tablet drawer
                    setContentView(contentLayout)
                    // Set the viewContent of the tablet drawer
                    setDrawerView(drawer.slider)
                    val resources = contentLayout.context.resources
                    setPrimaryWidth(resources.getDimensionPixelSize(R.dimen.nav_drawer_width))
                    setSecondaryWidth(resources.getDimensionPixelSize(R.dimen.nav_drawer_collapsed_width))
                    attachLayout(savedInstanceState)
                }
            }
            tabletDrawer?.also { tabletDrawer ->
                titleBinder.bindWithCrossfader(
                    activity,
                    toolbar,
                    drawerBuilder,
                    tabletDrawer,
                    icon
                )
            }
                ?: run { titleBinder.bindWithDrawerLayout(activity, toolbar, drawerBuilder.drawerLayout, icon) }
            // drawer is assigned last. It stays null while the builder and title binding run, and
            // every later setUpDrawer call skips the build.
            drawer = drawerBuilder
        }
        (if (isNewDrawer) drawer else null)?.recyclerView?.apply {
            // We must make sure that the scrollbar stays hidden
            setScrollBarSize(0)
            updatePadding(top = 0)
        }
    }

    /**
     * The back press is consumed only when a drawer was open.
     */
    fun handleBackPress(): Boolean = tryCloseDrawer()

    fun selectDrawerItem(drawerItemIdentifier: Long, fireEvent: Boolean) {
        val drawer: Drawer = drawer ?: return
        val parentAndItem = findDrawerItemPair(drawer, drawerItemIdentifier) ?: return
        // Pair.first is null for top-level items, so expansion happens only for sub items, and it
        // runs before the selection by identifier.
        parentAndItem.first?.let<ExpandableDrawerItem, Unit> { expandedItem ->
            // Expand the parent item
            drawer.expandableExtension
                .expand(drawer.getPosition(expandedItem))
        }
        parentAndItem.second?.let { drawerItem ->
            // Select the item
            drawer.setSelection(drawerItem.identifier, fireEvent)
        }
    }

    /**
     * Finds the item with the [drawerItemIdentifier] in the [drawer]
     *
     * @return Pair with the parent of the drawerItem in [Pair.first] if it is a sub item (child)
     * of a parent drawer item and the drawerItem in [Pair.second]: If the pair will be null, no
     * parent or drawerItem was found.
     */
    private fun findDrawerItemPair(drawer: Drawer, drawerItemIdentifier: Long): Pair<ExpandableDrawerItem?, IDrawerItem<*, *>>? {
        // The search goes only one level deep. A top-level item matching the identifier wins over
        // a sub item with the same identifier, and the first match is returned.
        val itemList = drawer.itemAdapter.itemList
        for (index in 0 until itemList.size()) {
            val expandableOrDrawerItem: IDrawerItem<*, *> = itemList[index]
            if (expandableOrDrawerItem.identifier == drawerItemIdentifier) {
                return Pair(null, expandableOrDrawerItem)
            }
            if (expandableOrDrawerItem is ExpandableDrawerItem) {
                val foundDrawerItem = expandableOrDrawerItem.subItems.find { it.identifier == drawerItemIdentifier }
                if (foundDrawerItem != null) {
                    return Pair(expandableOrDrawerItem, foundDrawerItem)
                }
            }
        }
        return null
    }

    /**
     * Opens or closes the drawer, depending on [deviceType]
     */
    fun closeDrawer(): Boolean {
        if (deviceType.isTablet()) {
            tabletDrawer?.togglePanel()
        } else {
            toggleDrawer()
        }
        return true
    }

    /**
     * Closes the drawer for tablets if it is open, toggles it for phones.
     */
    private fun closeDrawerIfOpenTablet() {
        // On tablets the panel is toggled only when it is open. The phone branch toggles
        // unconditionally, so callers check isDrawerOpen first, as tryCloseDrawer does.
        if (deviceType.isTablet()) {
            if (tabletDrawer != null && tabletDrawer!!.isPanelOpen()) {
                tabletDrawer!!.togglePanel()
            }
        } else {
            toggleDrawer()
        }
    }

    /**
     * Toggles the drawer's current state.
     */
    private fun toggleDrawer() {
        // Every call is null-safe, so this does nothing while drawer is null.
        if (drawer?.drawerLayout?.isDrawerOpen(Gravity.START) == true) {
            drawer?.drawerLayout?.closeDrawer(Gravity.START)
        } else {
            drawer?.drawerLayout?.openDrawer(Gravity.START)
        }
    }

    /**
     * Opens the drawer if the drawer is currently closed.
     *
     * @return true if the drawer was previously closed and has now been opened, false otherwise.
     */
    private fun toggleDrawerIfClosed(): Boolean {
        if (!isDrawerOpen) {
            showDrawer()
            return true
        }
        return false
    }

    /**
     * Opens or closes the drawer, depending on [deviceType]
     */
    private fun showDrawer() {
        if (deviceType.isTablet()) {
            // A tablet panel that is already open is left untouched.
            if (tabletDrawer != null && !tabletDrawer!!.isPanelOpen()) {
                tabletDrawer!!.togglePanel()
            }
        } else {
            toggleDrawer()
        }
    }
    // endregion

    // region toolbar
    private fun createTitleLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, /* width */
            ViewGroup.LayoutParams.WRAP_CONTENT /* height */
        )
    }

    /**
     * Replaces the default toolbar with our custom one, so we have a custom title.
     *
     * @param activity The activity this method is called from.
     */
    private fun setupToolbar(activity: AppCompatActivity, contentLayout: ViewGroup) {
        // Throws if contentLayout has no ViewGroup parent. The wrapper views are built under that
        // parent, so setUpDrawer must run after the content is attached.
        val root = contentLayout.parent as ViewGroup
        val existingToolbarParent = root.findViewWithTag<ViewGroup>(VIEW_TAG_TOOLBAR_PARENT)
        if (existingToolbarParent == null) {
            toolbarParent = LinearLayout(activity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                orientation = LinearLayout.VERTICAL
            }
            toolbar = Toolbar(activity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            titleView = AppCompatTextView(activity, null, R.style.Title).apply {
                layoutParams = createTitleLayoutParams()
                setTextColor(themer.getOnPrimaryColor())
                // The title is kept to one ellipsized line. Its size shrinks in steps between the
                // min and max dimens, and unit 0 (COMPLEX_UNIT_PX) matches the pixel sizes passed
                // in.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    resources.getDimensionPixelSize(R.dimen.toolbar_min_title_font_size),
                    resources.getDimensionPixelSize(R.dimen.toolbar_max_title_font_size),
                    resources.getDimensionPixelSize(R.dimen.toolbar_title_font_size_step),
                    0
                )
                addOnLayoutChangeListener(TitleAutoSizeListener(this))
            }

            drawerParent = FrameLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            // This tag is what lets a later setupToolbar call on the same root take the lookup
            // branch below.
            toolbarParent.tag = VIEW_TAG_TOOLBAR_PARENT
            // The order matters here. contentLayout must be removed from root before it is added
            // to drawerParent, because Android rejects adding a view that still has a parent.
            root.removeView(contentLayout)
            root.addView(toolbarParent)
            toolbarParent.addView(toolbar)
            toolbar?.addView(titleView)
            toolbarParent.addView(drawerParent)
            drawerParent.addView(contentLayout)
        } else {
            // When a parent tagged VIEW_TAG_TOOLBAR_PARENT already exists under root, its views
            // are looked up by tag instead of rebuilt, so contentLayout is not moved a second
            // time.
            toolbarParent = existingToolbarParent as LinearLayout
            toolbar = existingToolbarParent.findViewWithTag(VIEW_TAG_TOOLBAR)
            titleView = toolbar?.findViewWithTag(VIEW_TAG_TITLE)
            drawerParent = toolbarParent.findViewWithTag<FrameLayout>(VIEW_TAG_DRAWER_PARENT)
        }

        // The title text and the three flags are applied only when supportActionBar is non-null.
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            titleView?.text = activity.title
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        // Colors are applied on both branches, so reused views also pick up the current theme.
        toolbar?.let { themer.tintToolbars(it) }
        titleView?.setTextColor(themer.getOnPrimaryColor())
    }

    companion object {

        private const val VIEW_TAG_TOOLBAR = "toolbar"
        private const val VIEW_TAG_TOOLBAR_PARENT = "toolbar_parent"
        private const val VIEW_TAG_TITLE = "title"
        private const val VIEW_TAG_DRAWER_PARENT = "drawer"
    }
}

/*
 * Waits until the fragment's root view has been laid out with a non-zero size, stores that size,
 * and only then creates the view model, registers its observers and starts loading. Each
 * pharmacyDetails emission inflates a home screen through one of two managers, chosen by the view
 * model's flag, and puts the result in place of whatever the main FrameLayout held. Later
 * emissions for the emergency pharmacy and the badge count find their widgets inside that layout
 * by WidgetKind tag. The options menu item flips the flag and reloads, and onDestroy disposes the
 * refresh work.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.devspark.robototextview.widget.RobotoTextView
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.business.HomeScreenInflater
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.x.UpgradeRequiredScreen
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.IOException
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class HomeScreenFragment : BaseFragment(R.layout.fragment_homescreen) {
    override fun getAppNavigation(): AppNavigation = AppNavigation.HOMESCREEN

    @Inject
    lateinit var homeScreenManager: HomeScreenManager

    @Inject
    lateinit var newHomeScreenManager: HomeScreenInflater

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    @Inject
    lateinit var appUpgradeRequiredScreen: UpgradeRequiredScreen

    private var homeView: View? = null
    private var baseDisposable: Disposable = Disposables.disposed()
    /**
     * Starts as an already-disposed Disposable, so the first refresh event and onDestroy can
     * dispose it without a null check.
     */
    private var refreshDisposable: Disposable = Disposables.disposed()

    /**
     * Holds the last emergency pharmacy emitted by the view model, and stays null until the first
     * emission.
     */
    var emergencyPharmacy: EmergencyPharmacy? = null

    /**
     * Runs on the view model once the view has a measured size, so the height and width passed to
     * selectAndInitHomeScreen are both positive. The observers are tied to viewLifecycleOwner and
     * stop when the view is destroyed.
     */
    private val viewModelInitializer: HomeScreenViewModel.() -> Unit = {
        pharmacyDetails.observe(viewLifecycleOwner, Observer {
            selectAndInitHomeScreen(it, view!!.measuredHeight, view!!.measuredWidth)
        })

        // Set the data for the emergency pharmacy details text widget
        emergencyPharmacy.observe(viewLifecycleOwner, Observer {
            // Puts the name, street, postal code, city and phone into one formatted string for the
            // EMERGENCY widget body.
            val title = getString(R.string.emergency_widget_text_format,
                it.name,
                it.location.address.street,
                it.location.address.postalCode,
                it.location.address.city,
                it.contact.phone
            )

            // If the current layout has no EMERGENCY widget, the text is dropped, but the pharmacy
            // is still stored in the field below.
            updateWidgetBody(title, WidgetKind.EMERGENCY)
            this@HomeScreenFragment.emergencyPharmacy = it
        })

        badgeCount.observe(viewLifecycleOwner, Observer {
            // The NORLATOR widget may be missing from the current layout; the badge update is then
            // skipped.
            val button = view!!
                .findViewById<FrameLayout>(R.id.uiHomeScreenMainLayout)
                .findViewWithTag<ViewGroup>(WidgetKind.NORLATOR)

            val textView = button?.findViewById<TextView>(R.id.badge_text)

            // A count of 0 hides the badge, and any other value shows it; for example, 3 shows the
            // text "3".
            textView?.visibility = when (it) {
                0L -> View.GONE
                else -> View.VISIBLE
            }

            textView?.text = it.toString()
        })

        refreshEvent.observe(viewLifecycleOwner, Observer {
            // Disposes the previous subscription before storing the new one, so only the latest
            // refresh event's work stays subscribed.
            refreshDisposable.dispose()
            refreshDisposable = appUpgradeRequiredScreen()
        })
    }

    private lateinit var viewModel: HomeScreenViewModel

    private fun inflateHomeScreen(
        homeScreenInflater: HomeScreenManager,
        pharmacyDetails: PharmacyDetails,
        height: Int,
        width: Int
    ) {
        try {
            val norlatorRoot = view!!.findViewById<FrameLayout>(R.id.uiHomeScreenMainLayout)

            // The callback gets the inflated view, resets tracking, clears the layout and then
            // adds that view. Each reload replaces the old home screen instead of stacking a
            // second one on top.
            homeScreenInflater.initHomeScreen(height, width, norlatorRoot, pharmacyDetails) {
                trackingManager.reset()
                view!!.findViewById<FrameLayout>(R.id.uiHomeScreenMainLayout).removeAllViews()
                homeView = it
                view!!.findViewById<FrameLayout>(R.id.uiHomeScreenMainLayout).addView(it)

                updateServiceList(homeView!!, pharmacyDetails)
            }
        } catch (asd: IOException) {
            AppLog.d(null, "Problem with homescreen.json ", asd)
        }
    }

    /**
     * Picks the old or the new home screen implementation and initializes it with the given dimensions
     */
    private fun selectAndInitHomeScreen(pharmacyDetails: PharmacyDetails, height: Int, width: Int) {
        // The flag comes from the view model, and toggleHomeScreenImplementation flips it and then
        // reloads.
        if (viewModel.isNewHomeScreen())
            inflateHomeScreen(newHomeScreenManager, pharmacyDetails, height, width)
        else
            inflateHomeScreen(homeScreenManager, pharmacyDetails, height, width)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(false)

        // Fires on every layout pass until both sizes are positive, then removes itself, so the
        // setup below runs once for each created view.
        view.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = view.measuredWidth
                val h = view.measuredHeight
                AppLog.d(
                    this,
                    "Homescreen measured dimensions w=$w h=$h"
                )
                if (h > 0 && w > 0) {
                    DimensionUtils.storeDimensions(activity, deviceType, w, h)

                    // The view model is scoped to the fragment, so a re-created view gets the same
                    // instance and registers its observers on it again.
                    val vm = ViewModelProviders.of(this@HomeScreenFragment, vmFactory)[HomeScreenViewModel::class.java]

                    vm.viewModelInitializer()
                    // Assigned before load so that onPrepareOptionsMenu and the toggle can use the
                    // view model as soon as loading begins.
                    viewModel = vm
                    viewModel.load()

                    view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        // Disposing the group also disposes both Disposables it was built from.
        newDisposableGroup().dispose()
        super.onDestroy()
    }

    private fun newDisposableGroup() = CompositeDisposable(baseDisposable, refreshDisposable)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.actionMenuSwapImplementations -> {
            toggleHomeScreenImplementation()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Before the first layout the view model is not set yet, and the menu icon is left
        // unchanged.
        if (!this::viewModel.isInitialized) return

        menu.findItem(R.id.actionMenuSwapImplementations)?.icon = ContextCompat.getDrawable(
            requireContext(), if (viewModel.isNewHomeScreen())
                R.drawable.home_screen_swap_new
            else
                R.drawable.home_screen_swap_old
        )
    }

    private fun toggleHomeScreenImplementation() {
        CustomToast.makeToast(requireContext(), "(Debug only) Changing homescreen implementations", 1)
            .show()
        // Requests a menu rebuild, so onPrepareOptionsMenu picks the swap icon for the current
        // flag.
        requireActivity().invalidateOptionsMenu()
        viewModel.setNewHomeScreen(!viewModel.isNewHomeScreen())
        // Reloading emits pharmacy details again through the observer, which inflates the screen
        // with the other manager.
        viewModel.load()
    }

    private fun updateWidgetBody(text: String, kind: WidgetKind) {
        // Each step is null-safe, so a destroyed view or a missing widget of this kind leaves the
        // text unchanged.
        val body = view
            ?.findViewById<FrameLayout>(R.id.uiHomeScreenMainLayout)
            ?.findViewWithTag<ViewGroup>(kind)
            ?.findViewById<RobotoTextView>(R.id.hs_widget_body_text)

        body?.text = text
    }

    private fun updateServiceList(view: View, pharmacyDetails: PharmacyDetails) {
        // Shows or hides the services list to match serviceCatalogItems.enabled, and layouts
        // without that list are skipped.
        view.findViewById<LinearLayout>(R.id.uiMasterWidgetServices)?.let {
            it.setVisible(pharmacyDetails.appConfig.serviceCatalogItems.enabled)
        }
    }
}

/*
 * Shows the services list inside the parent screen. It holds a RecyclerView backed by a
 * TypedViewHolderAdapter of ServiceItem rows, a loading layout and a reload view, and a
 * ViewAnimator switches between the list and the empty view. The PharmacyServicesViewModel's
 * viewState drives the UI: Loading shows the spinner, Content selects child 0 and fills the
 * adapter, and Empty selects child 1. Views are looked up through a per-fragment id cache, which
 * is cleared in onDestroyView because the hierarchy is rebuilt. loadServices runs on each view
 * creation and again from the reload action.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.os.Bundle
import android.view.View
import android.widget.ViewAnimator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.customview.RecyclerViewTransitionFix
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyWithReloadView
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.model.ServiceItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

/**
 * Displays the list of pharmacy services on the screen
 */
class PharmacyServicesListFragment : BaseFragment(R.layout.pharmacy_services_list) {

    @Inject lateinit var deviceType: DeviceType
    @Inject lateinit var factory: ViewModelProvider.Factory

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * The adapter is built lazily, once per fragment instance, and kept across view recreations;
     * the item view holder factory receives this fragment.
     */
    private val adapter: TypedViewHolderAdapter<ServiceItem> by lazy {
        val builder: TypedViewHolderAdapter.Builder<ServiceItem> = TypedViewHolderAdapter.Builder()
        builder.addBinding(ServiceItemViewHolderFactory(R.layout.li_pharmacy_servce_item, ServiceItem::class.java, this))
        builder.build()
    }

    private lateinit var viewModel: PharmacyServicesViewModel

    /**
     * Applied with apply, so inside the lambda `this` is the view model; it reads
     * viewLifecycleOwner and therefore only works once the view exists.
     */
    private fun createViewModelInitializer(): PharmacyServicesViewModel.() -> Unit {
        return {
            this.viewState.observe(viewLifecycleOwner, Observer {
                // The spinner is hidden for every state except Loading; states other than Content
                // or Empty change only the spinner.
                findViewByIdCached<LoadingLayout>(R.id.loading_layout)!!
                        .setLoadingVisible(it is PharmacyServicesViewModel.ViewState.Loading)

                if (it is PharmacyServicesViewModel.ViewState.Content) {
                    it.items.onItemsReceived()
                } else if (it is PharmacyServicesViewModel.ViewState.Empty) {
                    onEmptyReceived()
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViewByIdCached<RecyclerViewTransitionFix>(R.id.uiPharmacyServicesList)!!.adapter = adapter
        findViewByIdCached<RecyclerViewTransitionFix>(R.id.uiPharmacyServicesList)!!.layoutManager = createLayoutManager()


        // The lambda reads viewModel only when the reload action fires, so it works even though
        // viewModel is assigned a few lines later.
        findViewByIdCached<WubEmptyWithReloadView>(R.id.uiServicesReload)!!.onReload = {
            viewModel.loadServices()
        }
        themer.tintBackgrounds(findViewByIdCached<WubEmptyWithReloadView>(R.id.uiServicesReload)!!)

        // The view model is scoped to this fragment, so the same instance survives view
        // recreation, but loadServices is still requested again.
        viewModel = ViewModelProviders.of(this, factory)
                .get(PharmacyServicesViewModel::class.java)
                .apply(createViewModelInitializer())

        // Request initial data
        viewModel.loadServices()
    }

    /**
     * On phones this returns the list's current layout manager, which may be null if none was set.
     * On other devices it returns a three-column grid.
     */
    private fun createLayoutManager(): RecyclerView.LayoutManager? {
        val layoutManager = if (deviceType.isPhone()) {
            val recyclerView = findViewByIdCached<RecyclerViewTransitionFix>(R.id.uiPharmacyServicesList)!!
            recyclerView.layoutManager
        } else {
            GridLayoutManager(requireContext(), 3)
        }
        return layoutManager
    }

    private fun List<ServiceItem>.onItemsReceived() {
        val animator = findViewByIdCached<ViewAnimator>(R.id.uiPharmacyServicesAnimator)!!
        // The displayed child is assigned only when it differs, so a repeated Content state leaves
        // the animator alone.
        if (animator.displayedChild != 0) {
            animator.displayedChild = 0
        }
        // The list child is selected first, then the rows are replaced with the received items.
        adapter.setItems(this)
    }

    private fun onEmptyReceived() {
        val animator = findViewByIdCached<ViewAnimator>(R.id.uiPharmacyServicesAnimator)!!
        if (1 != animator.displayedChild) {
            animator.displayedChild = 1
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewByIdCached(id: Int): T? {
        // The map is created on first use. A missing id gives null from findViewById; that null is
        // stored, but it counts as a miss, so the lookup is repeated next time.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var foundView = cache[id]
        if (foundView == null) {
            // Without a view (before creation or after destruction), this returns null and caches
            // nothing.
            val rootView = view ?: return null
            foundView = rootView.findViewById<View>(id)
            cache[id] = foundView
        }
        // The cast is unchecked, so asking for the wrong T fails at the caller's use site.
        return foundView as T?
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Clearing the cache here keeps references to destroyed views from being returned for the next
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    companion object {
        fun createInstance(): PharmacyServicesListFragment = PharmacyServicesListFragment()
    }
}

/*
 * Shows the drug screens as swipeable tabs: a ViewPager fed by DrugsPagerAdapter, with a TabLayout
 * strip above it. The tab list is not fixed. On every resume the pharmacy is loaded from
 * PharmacyManager, TabListBuilder turns its app config and the device type into tabs, and the
 * pager, its page listeners and the tab strip are rebuilt. The selected tab is kept in
 * viewPagerPosition and survives recreation through the saved-instance bundle. It can be preset by
 * the newInstance argument or changed later through selectTab.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TabPositionStore
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners.PagerAnalyticsListener
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners.PagerPageChangeListener
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners.PagerTrackingListener
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import com.h6ah4i.android.tablayouthelper.TabLayoutHelper

class DrugsFragment : BaseFragment(mobile.wub.de.SertuernerApothekeEverswinkel.R.layout.drugs_fragment) {

    @Inject
    lateinit var drugManager: DrugManager

    @Inject
    lateinit var pharmacyManager: PharmacyManager

    /**
     * Holds the selected tab. setupPager also registers it as a page-change listener, and
     * getCurrentTab falls back to the first enum entry when it has no selection.
     */
    @Inject
    lateinit var viewPagerPosition: TabPositionStore<DrugsTab>

    @Inject
    lateinit var pagerTrackingListener: PagerTrackingListener

    @Inject
    lateinit var appPreferences: AppPreferences

    @Inject
    lateinit var shownDrugsTab: ShownDrugsTab

    /**
     * Built in onAttach rather than injected, because it needs the hosting activity and the child
     * fragment manager; onViewCreated attaches it to the pager.
     */
    lateinit var drugsAdapter: DrugsPagerAdapter
    @Inject
    lateinit var deviceType: DeviceType

    private var destroyDisposable: Disposable = Disposables.empty()
    /**
     * Subscription of the running pharmacy load. It is replaced on each load and disposed before a
     * new load starts, when the view is destroyed, and in selectTab.
     */
    private var pharmacyDisposable: Disposable = Disposables.empty()

    companion object {

        @JvmStatic
        fun newInstance(tab: DrugsTab?): Fragment =
            DrugsFragment().apply {
                arguments = createArguments(tab)
            }

        // A null tab leaves the bundle empty, so getSelectedTab reads the default -1 and keeps the
        // stored selection.
        private fun createArguments(tab: DrugsTab?): Bundle =
            Bundle().apply {
                tab?.let {
                    putInt("SELECTED_TAB_EXTRA", it.ordinal)
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        val activity: AppCompatActivity = context as AppCompatActivity
        drugsAdapter = DrugsPagerAdapter(activity, childFragmentManager, shownDrugsTab)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.uiDrugsPager).adapter = drugsAdapter
        // Restores the tab written in onSaveInstanceState; on a fresh start the bundle is null, so
        // null is passed.
        viewPagerPosition.restoreSelection(savedInstanceState?.getSerializable("ARG_SAVED_POSITION") as? DrugsTab)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the tabs are rebuilt each time the fragment comes back to the
        // foreground.
        loadPharmacyConfig(getSelectedTab())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("ARG_SAVED_POSITION", viewPagerPosition.selectedItem())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here keeps a late pharmacy result from reaching setupTabs, whose requireView
        // calls would throw once the view is gone.
        pharmacyDisposable.dispose()
        clearPageListeners()
    }

    override fun onDestroy() {
        destroyDisposable.dispose()
        super.onDestroy()
    }

    /**
     * The current tab picks the navigation entry, e.g. REMINDERS gives AppNavigation.REMINDERS, or
     * PLANNER's entry when nothing is selected yet.
     */
    override fun getAppNavigation(): AppNavigation = getCurrentTab().navigation

    fun selectTab(tab: DrugsTab) {
        // Cancels any pending pharmacy load; when called from setupTabs, this disposes the very
        // subscription that is delivering the result.
        pharmacyDisposable.dispose()
        // Uses the tab's position in the adapter's current list, not its ordinal, because the tab
        // list depends on the pharmacy config.
        val currentItem = drugsAdapter.positionOf(tab)
        requireView().findViewById<ViewPager>(R.id.uiDrugsPager).currentItem = currentItem
        // Moves the strip's indicator to the same position and updates its selected tab.
        requireView().findViewById<TabLayout>(R.id.uiDrugsPagerTitleStrip).setScrollPosition(currentItem, 0f, true)
    }

    private fun setupPager() {
        val pager = requireView().findViewById<ViewPager>(R.id.uiDrugsPager)
        // Clearing first keeps the repeated calls, one per resume, from stacking duplicate
        // listeners on the pager.
        clearPageListeners()

        val activity = activity as ToolbarBaseActivity
        pager.addOnPageChangeListener(PagerPageChangeListener(activity))
        pager.addOnPageChangeListener(viewPagerPosition)
        pager.addOnPageChangeListener(pagerTrackingListener)
        pager.addOnPageChangeListener(PagerAnalyticsListener(activity))
    }

    private fun clearPageListeners() {
        requireView().findViewById<ViewPager>(R.id.uiDrugsPager).clearOnPageChangeListeners()
    }

    private fun getCurrentTab(): DrugsTab =
        viewPagerPosition.selectedItem() ?: DrugsTab.fromOrdinal(0)

    private fun getSelectedTab(): DrugsTab {
        // Yields -1 both when there are no arguments and when no tab was passed.
        val arg = arguments?.getInt("SELECTED_TAB_EXTRA", -1) ?: -1
        val tab: DrugsTab
        // Only a positive ordinal counts as a request. For example, 3 (INTERACTIONS) is used once
        // and then removed, so a later resume keeps the user's own choice. A value of 0 (PLANNER)
        // or -1 falls back to getCurrentTab.
        if (arg > 0) {
            arguments?.remove("SELECTED_TAB_EXTRA")
            tab = DrugsTab.fromOrdinal(arg)
        } else {
            tab = getCurrentTab()
        }
        return tab
    }

    private fun setupTabs(tabs: List<DrugsTab>, currentTab: DrugsTab) {
        // Tabs reach the adapter first because setupWithViewPager below reads the tab titles from
        // the pager's adapter.
        drugsAdapter.setTabs(tabs)

        themer.tintTabLayouts(requireView().findViewById(R.id.uiDrugsPagerTitleStrip))

        setupPager()

        TabLayoutHelper(requireView().findViewById(R.id.uiDrugsPagerTitleStrip),
                requireView().findViewById(R.id.uiDrugsPager)
        ).setAutoAdjustTabModeEnabled(true)
        requireView().findViewById<TabLayout>(R.id.uiDrugsPagerTitleStrip).setupWithViewPager(requireView().findViewById(R.id.uiDrugsPager))

        // The store gets the tab chosen at resume together with the new list; selectTab then moves
        // the pager and the strip to whatever the store reports as selected.
        viewPagerPosition.setItems(currentTab, tabs)

        selectTab(getCurrentTab())
    }

    private fun loadPharmacyConfig(currentTab: DrugsTab) {
        pharmacyDisposable.dispose()
        // Each emission of pharmacyManager.pharmacy rebuilds the tabs from that pharmacy's app
        // config.
        pharmacyDisposable = pharmacyManager.pharmacy.applySchedulers()
            .subscribe { pharmacyDetails ->
                setupTabs(TabListBuilder(deviceType, pharmacyDetails.appConfig).build(), currentTab)
            }
    }

    /**
     * Ordinals travel in fragment arguments and feed fromOrdinal, so reordering entries changes
     * which tab a stored ordinal selects.
     */
    enum class DrugsTab(val titleResId: Int, val navigation: AppNavigation) {
        PLANNER(R.string.medicaments_list, AppNavigation.PLANNER),
        REMINDERS(R.string.reminders, AppNavigation.REMINDERS),
        PREORDER(R.string.drug_preorder, AppNavigation.PREORDER),
        INTERACTIONS(R.string.new_nav_section_2_item_4, AppNavigation.INTERACTIONS),
        LEAFLET(R.string.drug_leaflet, AppNavigation.LEAFLET);

        companion object TabCompanion {

            /**
             * Throws ArrayIndexOutOfBoundsException outside 0..4; for example, 2 gives PREORDER.
             */
            fun fromOrdinal(position: Int): DrugsTab = values()[position]
        }
    }
}

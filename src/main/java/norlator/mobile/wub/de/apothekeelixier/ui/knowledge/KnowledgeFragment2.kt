/*
 * Hosts a swipeable set of knowledge sections whose list comes from KnowledgeViewModel. An empty
 * list opens a retry/cancel dialog. A non-empty list builds the pager adapter, page listeners and
 * tab strip, opens the tab requested in the arguments, and feeds search text to the view model.
 * The language menu is inflated only when the view model enables it, and its group is shown only
 * on the glossary or adviser tab. Each change of the enabled flag invalidates the options menu, so
 * the menu callbacks run again.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners.PagerAnalyticsListener
import norlator.mobile.wub.de.apothekeelixier.ui.main.BackButtonProvider
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.SearchToolbarView
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotlinx.android.synthetic.main.fragment_swipe_tabs_no_toolbar.*
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import com.h6ah4i.android.tablayouthelper.TabLayoutHelper

class KnowledgeFragment2 : BaseFragment(R.layout.fragment_swipe_tabs_no_toolbar) {

    /**
     * Starts disposed, so the first dispose() in showErrorDialog does nothing. Later it holds an
     * action that dismisses the dialog now shown, letting a new error dialog or onDestroy close
     * it.
     */
    private var dialogDisposable: Disposable = Disposables.disposed()

    @Inject
    lateinit var viewmodelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var knowledgeSearchMenu: KnowledgeSearchMenu

    private val currentPageIndex get() = uiDrugsPager.currentItem
    /**
     * Looks up the section by the pager's current position through fromOrdinal.
     */
    private val currentTab: KnowledgeSection get() = KnowledgeSection.KnowledgeSectionLookup.fromOrdinal(currentPageIndex)
    /**
     * Falls back to 0 when arguments are absent or lack the key, as with the Bundle.EMPTY that
     * newInstance(null) sets; a tab with ordinal 2 gives 2.
     */
    private val requestedTab: Int get() = arguments?.getInt("SELECTED_TAB_EXTRA", 0) ?: 0

    private val isAdviserTab: Boolean get() = currentTab === KnowledgeSection.ADVISER
    private val isGlossaryTab: Boolean get() = currentTab == KnowledgeSection.GLOSSARY
    /**
     * A null LiveData value counts as false, so the group shows only when the flag is exactly true
     * and the glossary or adviser tab is current.
     */
    private val shouldShowLanguageMenu: Boolean get() = viewModel.getLanguageMenuEnabled().value == true && (isGlossaryTab || isAdviserTab)

    private val searchView: SearchToolbarView?
        get() = knowledgeSearchMenu.searchView

    lateinit var viewModel: KnowledgeViewModel

    /**
     * A tablet always reports KNOWLEDGE; a phone reports the current tab's navigation, which
     * changes as the user pages.
     */
    override fun getAppNavigation(): AppNavigation = if (deviceType.isTablet()) AppNavigation.KNOWLEDGE else currentTab.navigation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this, viewmodelFactory).get(KnowledgeViewModel::class.java)

        // This may fire again after a retry calls reload(), so the dialog or a fresh tab setup can
        // repeat.
        viewModel.getKnowledgeOptions().observe(viewLifecycleOwner, Observer { options ->
            if (options.isEmpty()) showErrorDialog(R.string.feature_not_available)
            else setupTabs(options)
        })
        // Invalidating re-runs onCreateOptionsMenu and onPrepareOptionsMenu, so menu inflation and
        // group visibility follow the new flag.
        viewModel.getLanguageMenuEnabled().observe(viewLifecycleOwner, Observer { requireActivity().invalidateOptionsMenu() })

        // The property is assigned before reload(), so observers and menu callbacks find it set.
        this.viewModel = viewModel
        viewModel.reload()

        dialogHelper.trackTabLayout(uiDrugsPagerTitleStrip)
    }

    private fun setupTabs(options: List<KnowledgeSection>) {
        val adapter = KnowledgePagerAdapter(requireContext(), childFragmentManager, options, viewModel.isLanguageMenuEnabled())
        val pager = uiDrugsPager
        pager.adapter = adapter
        attachPageListeners(pager, adapter)
        setupTabLayoutMode(pager)
        uiDrugsPagerTitleStrip.setupWithViewPager(pager)
        // Set after the page listeners are attached, so they hear the change when the requested
        // tab differs from the current page.
        uiDrugsPager.currentItem = requestedTab
        bindSearchQuery()
        uiLoadingLayout.setLoadingVisible(false)
        // Attached last, after the requested tab is already selected.
        attachSearchPageListener()
    }

    private fun attachSearchPageListener() {
        val pager = uiDrugsPager
        val adapter = uiDrugsPager.adapter as KnowledgePagerAdapter
        val listener = KnowledgePageSelectionListener({ ViewUtils.hideKeyboard(this) }, knowledgeSearchMenu, adapter)
        // Adding a listener does not replay the earlier selection, so this call aligns the search
        // menu with the page already shown.
        listener.onPageSelected(uiDrugsPager.currentItem)
        pager.addOnPageChangeListener(listener)
    }

    private fun attachPageListeners(pager: ViewPager, adapter: KnowledgePagerAdapter) {
        pager.addOnPageChangeListener(KnowledgePageChangeListener(adapter, trackingManager))
        pager.addOnPageChangeListener(ActivityPageChangeListener(activity!!))
        pager.addOnPageChangeListener(PagerAnalyticsListener(activity as MainActivity))
        // The back-button listener is added only when the pager's context implements
        // BackButtonProvider.
        if (pager.context is BackButtonProvider) {
            val backProvider = pager.context as BackButtonProvider
            pager.addOnPageChangeListener(
                BackButtonPageChangeListener(backProvider, adapter))
        }
    }

    private fun setupTabLayoutMode(pager: ViewPager) {
        val tabLayout = uiDrugsPagerTitleStrip
        val mediator = TabLayoutHelper(tabLayout, pager)
        // Auto-adjusting the tab mode is enabled on phones only.
        mediator.setAutoAdjustTabModeEnabled(deviceType.isPhone())
    }

    private fun showErrorDialog(message: Int) {
        // Closes any earlier error dialog before a new one is built.
        dialogDisposable.dispose()
        val builder = requireActivity().styledAlertDialog()
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setMessage(message)
        builder.setCancelable(false)
        // Cancel leaves through the activity's back handling; retry reloads, which feeds the
        // options observer again.
        builder.setNegativeButton(R.string.cancel_label) { _, _ ->
            (activity as? MainActivity)?.onBackPressed()
        }
        builder.setPositiveButton(R.string.alert_dialog_retry) { _, _ ->
            viewModel.reload()
        }
        val dialog = builder.create()
        dialog.show()

        dialogHelper.register(dialog)
        // Kept so the next error dialog or onDestroy can dismiss this one.
        dialogDisposable = Disposables.fromAction { dialog.dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the options menu callbacks below are not called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // With the flag off nothing is inflated, so the language item ids used elsewhere are
        // missing from the menu.
        if (viewModel.isLanguageMenuEnabled()) inflater.inflate(R.menu.knowledge_menu, menu)
    }

    override fun onDestroy() {
        dialogDisposable.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // setupTabs adds listeners on each view creation, so they are cleared here to stop them
        // piling up across view recreations.
        uiDrugsPager.clearOnPageChangeListeners()
        knowledgeSearchMenu.reset()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = handleLanguageSelection(item)

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Returning early matters because the language items were never inflated, and findItem
        // would find nothing.
        if (!viewModel.isLanguageMenuEnabled()) return

        menu.setGroupVisible(R.id.languages_menu, shouldShowLanguageMenu)
        // The view model's stored menu id re-checks the chosen language each time the menu is
        // prepared.
        val item = menu.findItem(viewModel.selectedMenuId)
        item.isChecked = true
    }

    private fun handleLanguageSelection(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_de -> selectLanguage(ArticleLanguageCodes.DE, item)
        R.id.action_en -> selectLanguage(ArticleLanguageCodes.EN, item)
        R.id.action_es -> selectLanguage(ArticleLanguageCodes.ES, item)
        R.id.action_fr -> selectLanguage(ArticleLanguageCodes.FR, item)
        R.id.action_it -> selectLanguage(ArticleLanguageCodes.IT, item)
        R.id.action_pl -> selectLanguage(ArticleLanguageCodes.PL, item)
        R.id.action_ru -> selectLanguage(ArticleLanguageCodes.RU, item)
        R.id.action_tr -> selectLanguage(ArticleLanguageCodes.TR, item)
        else -> super.onOptionsItemSelected(item)
    }

    private fun selectLanguage(language: ArticleLanguageCodes, menuItem: MenuItem): Boolean {
        // The item is checked at once, and the view model stores the id that onPrepareOptionsMenu
        // later re-checks.
        menuItem.isChecked = true
        viewModel.selectLanguage(language, menuItem.itemId)
        return true
    }

    private fun bindSearchQuery() {
        // With no search view, an empty stream is passed, so the view model always gets an
        // observable.
        val textUpdates = searchView?.textUpdates() ?: Observable.empty()
        viewModel.observeTextChanges(textUpdates)
    }

    companion object {
        @JvmStatic
        fun newInstance(tab: KnowledgeSection?): Fragment {
            val fragment = KnowledgeFragment2()
            // A null tab leaves the key unset, so requestedTab becomes 0.
            val arguments = if (tab == null) Bundle.EMPTY
            else Bundle().apply { putInt("SELECTED_TAB_EXTRA", tab.ordinal) }
            fragment.arguments = arguments
            return fragment
        }
    }
}

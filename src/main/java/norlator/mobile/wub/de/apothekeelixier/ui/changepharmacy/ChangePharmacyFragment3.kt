/*
 * Hosts the pharmacy-change screen: a search field plus a container that shows either the list or
 * the map, with a details panel over them. On first creation it starts an activity-scoped
 * ChangePharmacyViewModel. The binder lambda then turns the model's view mode, selected pharmacy,
 * events and loading flag into calls on ChangePharmacyScreenNavigation, dialogs and input state.
 * Menu visibility depends on both the view mode and whether details are shown, so changes to
 * either call invalidateMenu. Each dialog is held as a Disposable and is disposed before a new one
 * of the same kind is shown, so only one of each is open at a time.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import androidx.core.view.isVisible
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentOnBackPressed
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.x.UpgradeRequiredScreen
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyEvent
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyViewMode
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_root_change_pharmacy.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Displays one of the content containers, depending on the currently required view (list or map)
 * */
class ChangePharmacyFragment3 : BaseFragment(R.layout.fragment_root_change_pharmacy), TextView.OnEditorActionListener, FragmentOnBackPressed {

    @Inject
    internal lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    internal lateinit var changePharmacyScreenNavigation: ChangePharmacyScreenNavigation

    @Inject
    internal lateinit var changePharmacyDetailsVisibilityCallbacks: ChangePharmacyVisibilityCallbacks

    @Inject
    internal lateinit var couldNotLoadOnlineDataScreen: CouldNotLoadOnlineDataScreen

    @Inject
    internal lateinit var upgradeRequiredScreen: UpgradeRequiredScreen

    /**
     * Starts already disposed, while the other two start as empty disposables; either way the
     * first dispose() call in the handlers does nothing.
     */
    private var upgradeRequiredSubscription = Disposables.disposed()
    private var dialogSubscription = Disposables.empty()
    private var couldNotLoadSubscription = Disposables.empty()
    private lateinit var changePharmacyViewModel: ChangePharmacyViewModel


    private fun setUpListeners() {
        uiChangePharmacySearchInput.setOnEditorActionListener(this)
        // Clearing only empties the text; it does not start a new search.
        uiChangePharmacyClearInput.setOnClickListener {
            val searchInput = uiChangePharmacySearchInput
            searchInput.text?.clear()
        }
        uiChangePharmacyIcon.setOnClickListener { submitSearch() }
    }

    private fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Returns whether a search was sent, which onEditorAction passes back so the keyboard action
     * counts as handled only for non-empty input.
     */
    private fun submitSearch(): Boolean {
        ViewUtils.hideKeyboard(this)
        val searchInput = uiChangePharmacySearchInput
        val searchInputText = searchInput.text
        // A null Editable counts as empty, so for null or "" the model is never called and false
        // is returned.
        val isNotEmpty = searchInputText?.isNotEmpty() ?: false
        if (isNotEmpty) {
            changePharmacyViewModel.search(
                searchInputText.toString()
            )
        }
        return isNotEmpty
    }

    private fun handleSearchError(message: String) {
        dialogSubscription.dispose()
        // Throws if the fragment is no longer attached, so this must only run while an activity is
        // present.
        val activity: FragmentActivity = this.activity!!
        val dialog = RetryConnectionDialog(
            activity,
            { if (message.isNotEmpty()) changePharmacyViewModel.search(message) else changePharmacyViewModel.reload() }
        )
        dialogSubscription = dialog.showConnectionRetry()
    }

    private fun handleUpgradeRequired() {
        upgradeRequiredSubscription.dispose()
        upgradeRequiredSubscription = upgradeRequiredScreen.invoke()
    }

    private fun handleCouldNotLoadOnlineData() {
        couldNotLoadSubscription.dispose()
        couldNotLoadSubscription = couldNotLoadOnlineDataScreen.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bundle is null only on the first creation, so initialize() is not repeated after a
        // configuration change, where the activity-scoped model keeps its state.
        val isFirstCreation = savedInstanceState == null
        setHasOptionsMenu(true)
        // Scoped to the host activity rather than this fragment, so the same instance survives
        // view recreation.
        changePharmacyViewModel = ViewModelProviders.of(requireActivity(), viewModelFactory)[ChangePharmacyViewModel::class.java]
        if (isFirstCreation) {
            changePharmacyViewModel.initialize()
        }
        // The binder is a property initialised during construction, so it is ready here even
        // though it is declared further down.
        viewModelBinder(changePharmacyViewModel)
        setUpListeners()

        changePharmacyDetailsVisibilityCallbacks.setOnVisibilityChanged {
            invalidateMenu()
        }
        // The true flag also covers fragments in nested managers, so a details fragment in the
        // details container triggers the menu refresh.
        fragmentManager?.registerFragmentLifecycleCallbacks(changePharmacyDetailsVisibilityCallbacks, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the wiring from onViewCreated so the callbacks object no longer refers to this
        // destroyed view.
        changePharmacyDetailsVisibilityCallbacks.setOnVisibilityChanged(ChangePharmacyVisibilityCallbacks.emptyListener())
        fragmentManager?.unregisterFragmentLifecycleCallbacks(changePharmacyDetailsVisibilityCallbacks)
    }

    /**
     * Back is consumed only when a details panel was open and got popped; otherwise the activity
     * handles it.
     */
    override fun onBackPressed(): Boolean = changePharmacyScreenNavigation.hidePharmacyDetails()

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean = when (actionId) {
        EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT -> submitSearch()
        else -> false
    }

    override fun getAppNavigation() = AppNavigation.SETTINGS_RESELECT_APO

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.change_pharmacy, menu)
        themer.tintMenus(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // While details are shown both toggles are hidden; otherwise exactly one appears. LIST
        // mode shows "show map" and hides "show list". Any other value, including null, does the
        // opposite.
        if (!changePharmacyScreenNavigation.getDisplaysPharmacyDetails()) {
            val viewMode = changePharmacyViewModel.viewMode().value
            val isInListMode = viewMode == ChangePharmacyViewMode.LIST
            menu.findItem(R.id.changePharmacyShowMap).isVisible = isInListMode
            menu.findItem(R.id.changePharmacyShowList).isVisible = !isInListMode
        } else {
            menu.findItem(R.id.changePharmacyShowMap).isVisible = false
            menu.findItem(R.id.changePharmacyShowList).isVisible = false
        }
    }

    override fun onDestroy() {
        // Only the retry dialog is disposed here; the other two subscriptions are not touched.
        dialogSubscription.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.changePharmacyShowMap, R.id.changePharmacyShowList -> {
                ViewUtils.hideKeyboard(this)
                val searchInput = uiChangePharmacySearchInput
                // Focus is cleared so the search field does not keep the keyboard after the
                // content is swapped.
                searchInput.clearFocus()
                changePharmacyViewModel.toggleViewMode()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Connects the view model's live data to the navigation and the search input
    private val viewModelBinder = { viewModel: ChangePharmacyViewModel ->
        viewModel.viewMode().observe(viewLifecycleOwner, Observer {
            // Every value other than LIST, null included, leads to the map; the navigator ignores
            // a request for the view that is already shown.
            when (it) {
                ChangePharmacyViewMode.LIST -> {
                    changePharmacyScreenNavigation.showList()
                }
                else -> {
                    changePharmacyScreenNavigation.showMap()
                }
            }
            // Recomputes the toggle items in onPrepareOptionsMenu for the new mode.
            invalidateMenu()
        })

        viewModel.selectedPharmacy().observe(
            viewLifecycleOwner,
            Observer<PharmacySearch>(changePharmacyScreenNavigation::displayPharmacy)
        )

        viewModel.events().observe(viewLifecycleOwner, Observer {
            // Both Loading and Retry open the could-not-load dialog; event types not listed here
            // are ignored.
            when (it) {
                is ChangePharmacyEvent.Loading, is ChangePharmacyEvent.Retry -> {
                    handleCouldNotLoadOnlineData()
                }
                is ChangePharmacyEvent.Error -> {
                    handleSearchError(message = it.query())
                }
                is ChangePharmacyEvent.UpgradeRequired -> {
                    handleUpgradeRequired()
                }
            }
        })

        viewModel.loading().observe(viewLifecycleOwner, Observer { isLoading ->
            val inputField = uiChangePharmacySearchInputContainer
            // Disables the whole input container, not just the text field, while a load is
            // running.
            inputField.isEnabled = !isLoading
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment = ChangePharmacyFragment3()
    }
}

/*
 * Runs the emergency-pharmacy search screen: a search field, a date label on tablets, and a child
 * container that shows either a list or a map of results. onViewCreated calls setupViewModel,
 * which gets an activity-scoped view model and observes its search parameters, view mode, state
 * and selected pharmacy. User actions go back into the view model through search, toggleViewMode
 * and loadPharmacies. On phones the view-mode stream swaps the content child between list and map
 * and refreshes the options menu; on tablets a list sidebar and a map are shown side by side. Each
 * dialog kind is held as a Disposable, so opening a new one first disposes the previous one, and
 * onDestroy disposes them all.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton

import norlator.mobile.wub.de.apothekeelixier.commons.LocationPermissionDialog
import norlator.mobile.wub.de.apothekeelixier.commons.LocationRetryDialog
import norlator.mobile.wub.de.apothekeelixier.commons.LocationSettingsDialog
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.commons.setOnSearchListener
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyNotFoundException
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyViewMode
import norlator.mobile.wub.de.apothekeelixier.ui.EmergencyDetailsPharmacyActivity
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.EmptyState
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.ErrorState
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.LoadedState
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.LoadingState
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.LocationServicesDisabledState
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyState.PermissionRequiredState
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.DefaultFragmentAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentRightAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.showMessage
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.io.IOException
import java.util.Calendar

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * The fragment is its own editor-action listener, so the keyboard's search key on the search input
 * reaches onEditorAction below.
 */
class EmergencyPharmacyFragment :
    BaseFragment(R.layout.fragment_emergency_pharmacy),
    TextView.OnEditorActionListener {

    /**
     * Must be injected before onViewCreated, because setupViewModel passes it to
     * ViewModelProviders.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Chooses between the phone behaviour (one content child plus a menu toggle) and the tablet
     * behaviour (sidebar plus map, and a date label) throughout the class.
     */
    @Inject
    lateinit var deviceType: DeviceType

    /**
     * Assigned only in setupViewModel; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emergencyPharmacyViewModel: EmergencyPharmacyViewModel

    private var modelDisposable: Disposable = Disposables.empty()

    /**
     * Shared by showPermissionDialog and showLocationServicesDialog, so opening either one
     * disposes whichever of the two is still showing.
     */
    private var dialogDisposable: Disposable = Disposables.empty()

    private var retryDisposable: Disposable = Disposables.empty()

    private var errorDialogDisposable: Disposable = Disposables.empty()

    /**
     * Read from the fragment arguments under the key that newInstance writes; it is null when no
     * location was passed.
     */
    private val selectedLocation: Location? by argument(CURRENT_LOCATION)

    private val selectedEmergencyPharmacy: EmergencyPharmacy?
    by argument(PARAM_EMERGENCY_PHARMACY)

    /*
     * Init
     */

    private fun setupViewModel() {
        // Scoped to the host activity rather than this fragment, so the same instance outlives
        // this fragment's view and is shared with anything else in that activity that asks for
        // this class.
        emergencyPharmacyViewModel =
            ViewModelProviders.of(requireActivity(), viewModelFactory).get(EmergencyPharmacyViewModel::class.java)

        // Tablet or Phone
        emergencyPharmacyViewModel.searchParameters()
            .observe(viewLifecycleOwner, Observer { searchState ->
                requireView()
                    .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
                    .setText(searchState.searchTerm)
            })

        // On phones, view-mode changes drive which child fragment fills the content container;
        // tablets skip this and add both children once.
        if (deviceType.isPhone()) {
            emergencyPharmacyViewModel.viewMode()
                .observe(viewLifecycleOwner, Observer { viewMode ->
                    if (deviceType.isPhone()) {
                        // Forces onPrepareOptionsMenu to run again, so the show-map and show-list
                        // items swap to match the new mode.
                        activity!!.invalidateOptionsMenu()
                    }

                    // Hiding the keyboard and dropping focus before the swap keeps the keyboard
                    // from staying open over the new child.
                    ViewUtils.hideKeyboard(this)
                    requireView()
                        .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
                        .clearFocus()

                    // For example, MAP replaces the content with EmergencyMapFragment and marks
                    // the floating button as selected; LIST does the reverse.
                    if (viewMode == ChangePharmacyViewMode.LIST) {
                        replaceWithListFragment()
                    } else {
                        replaceWithMapFragment()
                    }
                    requireView()
                        .findViewById<FloatingActionButton>(R.id.uiShowResultsOnMap)
                        ?.setSelected(viewMode == ChangePharmacyViewMode.MAP)
                })
        } else {
            showInitialFragments()
        }

        emergencyPharmacyViewModel.state()
            .observe(viewLifecycleOwner, Observer { state ->
                val inProgress = state is LoadingState
                // Blocks new input while a load runs; the loading overlay and the floating button
                // follow the same state below.
                requireView()
                    .findViewById<View>(R.id.uiEmergencySearchInput)
                    .isEnabled = !inProgress

                requireView()
                    .findViewById<LoadingLayout>(R.id.loading_layout)
                    .setLoadingVisible(inProgress)

                // The map button can only be used once results have loaded.
                requireView()
                    .findViewById<FloatingActionButton>(R.id.uiShowResultsOnMap)
                    ?.isEnabled = state is LoadedState

                // Mapping as coded: EmptyState opens the location-retry dialog,
                // PermissionRequiredState the permission-rationale dialog, and
                // LocationServicesDisabledState the location-settings dialog. For ErrorState,
                // PharmacyNotFoundException shows a message, IOException opens the
                // retry-connection dialog, and any other error shows nothing.
                when (state) {
                    is LoadedState -> Unit // do nothing
                    is EmptyState -> showLocationServicesDialog()
                    is PermissionRequiredState -> showRetryDialog()
                    is LocationServicesDisabledState -> showPermissionDialog()
                    is ErrorState ->
                        when (state.error) {
                            is PharmacyNotFoundException ->
                                showMessage(getString(R.string.no_emergency_pharmacy_for_code_found))
                            is IOException -> showNetworkErrorDialog()
                        }
                }
            })

        // A selected pharmacy opens its details activity; the !! throws if the stream emits null.
        emergencyPharmacyViewModel.selectedPharmacy()
            .observe(viewLifecycleOwner, Observer { pharmacy ->
                startActivity(
                    EmergencyDetailsPharmacyActivity
                        .createIntent(pharmacy!!, requireContext())
                )
            })

        // For example, day 5 with year Y is rendered as "5. ", then the month's long name in the
        // device locale, then Y. The calendar icon is refreshed from the same date.
        if (deviceType.isTablet()) {
            emergencyPharmacyViewModel.searchParameters()
                .observe(viewLifecycleOwner, Observer { positionDate ->
                    val calendar = positionDate.date
                    requireView().findViewById<TextView>(R.id.uiEmergencyPharmacySearchDate).text =
                            "%d. %s %d".format(
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.getDisplayName(
                                    Calendar.MONTH,
                                    Calendar.LONG,
                                    requireContext().resources.configuration.locale
                                ),
                                calendar.get(Calendar.YEAR)
                            )
                    updateDateIcon(positionDate.date)
                })
        } else {
            // Phones start a load here; tablets skip it at this point, and both still go through
            // loadInitialData below.
            emergencyPharmacyViewModel.loadPharmacies()
        }

        // Listeners and the initial load run only after every observer above is registered.
        setupListeners()
        loadInitialData()
    }

    private fun setupListeners() {
        requireView()
            .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
            .setOnEditorActionListener(this)

        // Both this listener and onEditorAction lead to submitSearch; returning true reports the
        // event as handled.
        requireView()
            .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
            .setOnSearchListener {
                submitSearch(); true
            }

        requireView()
            .findViewById<ImageView>(R.id.uiEmergencyPharmacySearchInputClear)
            .also {
                // Only empties the field; no new search is started.
                it.setOnClickListener {
                    (requireView()
                        .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
                            ).text.clear()
                }
            }

        requireView()
            .findViewById<ImageView>(R.id.uiEmergencyPharmacySearchInputIcon)
            .setOnClickListener { submitSearch() }
    }

    /**
     * Priority order: a passed location wins over a passed pharmacy, which wins over a plain
     * reload. If newInstance got both, only the location search runs.
     */
    private fun loadInitialData() {
        when {
            selectedLocation != null -> emergencyPharmacyViewModel.search(
                location = this.selectedLocation
            )
            selectedEmergencyPharmacy != null -> emergencyPharmacyViewModel.loadForPharmacy(this.selectedEmergencyPharmacy!!)
            else -> reloadPharmacies()
        }
    }

    /*
     * Logic / Dialogs
     */

    private fun getContentFragment(): Fragment? = childFragmentManager.findFragmentById(R.id.content_container)

    private fun showDatePicker() {
        // Opens on the date already chosen in the view model, or on today when none is set.
        val calendarToShow = emergencyPharmacyViewModel.selectedDate() ?: Calendar.getInstance()
        val datePicker = DatePickerDialog(context!!,
            null,
            calendarToShow.get(Calendar.YEAR),
            calendarToShow.get(Calendar.MONTH),
            calendarToShow.get(Calendar.DAY_OF_MONTH)).also {
            it.setCancelable(true)
            it.setCanceledOnTouchOutside(true)
            // One second before now, so today can still be picked while earlier days are blocked.
            it.datePicker.minDate = Calendar.getInstance().timeInMillis - 1000
        }

        // The constructor received no listener, so the chosen date reaches the code only through
        // this button. It builds a calendar at midnight of the picked day and searches with it.
        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_label)) { _, _ ->
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.YEAR, datePicker.datePicker.year)
                set(Calendar.MONTH, datePicker.datePicker.month)
                set(Calendar.DAY_OF_MONTH, datePicker.datePicker.dayOfMonth)
            }

            emergencyPharmacyViewModel.search(
                date = calendar
            )
        }
        datePicker.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel_label)
        ) { _, _ -> datePicker.dismiss() }
        datePicker.show()
    }

    private fun getDateIcon(calendar: Calendar): Drawable? {
        // Uses the blue icon when CalendarDateUtils.isHighlighted returns true for the date, and
        // the plain icon otherwise.
        val resource = when (CalendarDateUtils.isHighlighted(calendar)) {
            true -> R.drawable.ic_calendarsmall_blue
            false -> R.drawable.ic_calendarsmall
        }
        return ContextCompat.getDrawable(context!!, resource)
    }

    private fun showInitialFragments() {
        // Adds a child only when its container is empty, so children restored by the fragment
        // manager are not added twice.
        if (childFragmentManager
            .findFragmentById(R.id.sidebar_container) == null
        ) {
            FragmentReplacer(
                childFragmentManager,
                EmergencyPharmacyListFragment(),
                R.id.sidebar_container,
                addToBackStack = false
            ).show(DefaultFragmentAnimator)
        }

        if (childFragmentManager
            .findFragmentById(R.id.content_container) == null
        ) {
            // The map gets the pharmacy passed to newInstance, or null when none was passed.
            FragmentReplacer(
                childFragmentManager,
                EmergencyMapFragment
                    .newInstance(selectedEmergencyPharmacy),
                R.id.content_container,
                addToBackStack = false
            ).show(DefaultFragmentAnimator)
        }
    }

    private fun reloadPharmacies() {
        emergencyPharmacyViewModel.loadPharmacies()
    }

    private fun toggleResultsView() {
        // On tablets, where both views are visible, the button runs the search again with default
        // arguments. On phones it flips the view mode, which the view-mode observer then applies.
        if (deviceType.isTablet()) {
            emergencyPharmacyViewModel.search()
        } else {
            emergencyPharmacyViewModel.toggleViewMode()
        }
    }

    private fun retryPharmacyLoad() {
        emergencyPharmacyViewModel.loadPharmacies()
    }

    private fun replaceWithListFragment() {
        val currentFragment = getContentFragment()
        // Returning early avoids replacing a list with a new list and replaying the slide
        // animation.
        if (currentFragment is EmergencyPharmacyListFragment) {
            return
        }

        FragmentReplacer(
            childFragmentManager,
            EmergencyPharmacyListFragment(), R.id.content_container,
            addToBackStack = false
        ).show(FragmentRightAnimator.INSTANCE)
    }

    private fun replaceWithMapFragment() {
        val currentFragment = getContentFragment()
        // Same guard as for the list, so repeated MAP emissions keep the current map fragment.
        if (currentFragment is EmergencyMapFragment) {
            return
        }

        FragmentReplacer(
            childFragmentManager,
            EmergencyMapFragment.newInstance(selectedEmergencyPharmacy),
            R.id.content_container,
            addToBackStack = false
        ).show(FragmentRightAnimator.INSTANCE)
    }
    private fun showPermissionDialog() {
        dialogDisposable.dispose()

        // Opens the location-settings dialog; its button calls loadPharmacies again.
        dialogDisposable =
            LocationSettingsDialog(activity!!) { _, _ -> retryPharmacyLoad() }.showLocationSettings()
    }

    private fun showLocationServicesDialog() {
        dialogDisposable.dispose()
        // The cast throws if the context is null or is not an Activity.
        dialogDisposable = LocationRetryDialog(context as Activity) {
                reloadPharmacies()
            }.showLocationRetry()
    }

    private fun showRetryDialog() {
        retryDisposable.dispose()
        // Choosing the negative button in the rationale dialog still calls loadPharmacies again.
        retryDisposable = LocationPermissionDialog(activity!!,
            onNegative = { _, _ -> retryPharmacyLoad() }).showPermissionRationale()
    }

    private fun showNetworkErrorDialog() {
        errorDialogDisposable.dispose()
        // Retrying after a connection failure runs search with no arguments, not loadPharmacies.
        errorDialogDisposable = RetryConnectionDialog(activity!!, {
            emergencyPharmacyViewModel.search()
        }).showConnectionRetry()
    }

    private fun submitSearch() {
        // The keyboard is hidden before the empty check, so it closes even when nothing is
        // searched; for example, an empty field returns with no search.
        ViewUtils.hideKeyboard(this)
        val text = (requireView()
            .findViewById<EditText>(R.id.uiEmergencyPharmacySearchInput)
                ).text

        if (text.isNullOrEmpty()) {
            return
        }

        emergencyPharmacyViewModel.search(text.toString())
    }

    private fun updateDateIcon(calendar: Calendar) {
        requireView()
            .findViewById<AppCompatTextView>(R.id.uiEmergencyPharmacySearchDate)
            .setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                getDateIcon(calendar),
                null)
    }

    /*
     * Overrides
     */

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Any permission result, whatever the request code or the grant outcome, triggers a
        // reload.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        reloadPharmacies()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true)

        // The loading overlay shows right away and stays until the first state that is not
        // LoadingState hides it.
        requireView()
            .findViewById<LoadingLayout>(R.id.loading_layout)
            .setLoadingVisible(true)

        setupViewModel()

        requireView()
            .findViewById<AppCompatTextView>(R.id.uiEmergencyPharmacySearchDate)
            ?.setOnClickListener { showDatePicker() }

        requireView()
            .findViewById<FloatingActionButton>(R.id.uiShowResultsOnMap)
            ?.setOnClickListener { toggleResultsView() }

        // The date label is only shown on tablets, matching the date observer in setupViewModel.
        requireView().findViewById<AppCompatTextView>(R.id.uiEmergencyPharmacySearchDate)
            .setVisible(deviceType.isTablet())
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only phones get the list/map menu; on tablets the menu lookups below return null and the
        // safe calls do nothing.
        if (deviceType.isPhone()) {
            inflater.inflate(
                R.menu.change_pharmacy,
                menu
            )
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Exactly one of the two items is visible: show-map when this returns true, show-list when
        // it returns false.
        val isMapViewActive = emergencyPharmacyViewModel.isMapOptionVisible()

        menu.findItem(R.id.changePharmacyShowMap)
            ?.setVisible(isMapViewActive)
        menu.findItem(R.id.changePharmacyShowList)
            ?.setVisible(isMapViewActive.not())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Both items do the same thing: they flip the mode no matter which one was tapped.
            R.id.changePharmacyShowList, R.id.changePharmacyShowMap -> {
                ViewUtils.hideKeyboard(this)

                requireView()
                    .findViewById<View>(R.id.uiEmergencySearchInput)
                    .clearFocus()

                emergencyPharmacyViewModel.toggleViewMode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one, so the first display may also trigger a
        // load from setupViewModel.
        reloadPharmacies()
    }

    override fun getAppNavigation(): AppNavigation = AppNavigation.EMERGENCY

    override fun onDestroy() {
        // Disposing here closes any dialog still open so it does not outlive the fragment.
        modelDisposable.dispose()
        dialogDisposable.dispose()
        retryDisposable.dispose()
        errorDialogDisposable.dispose()
        super.onDestroy()
    }

    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?
    ) =
        when (actionId) {
            // Only the IME search action is consumed; other actions return false so the default
            // handling continues.
            EditorInfo.IME_ACTION_SEARCH -> {
                submitSearch(); true
            }
            else -> false
        }

    /**
     * Builds instances with their arguments set, to be read by the argument delegates above.
     */
    companion object EmergencyFragmentFactory {

        private const val CURRENT_LOCATION = "CURRENT_LOCATION"

        private const val PARAM_EMERGENCY_PHARMACY = "CURRENT_EMERGENCY_PHARMACY"

        /**
         * JvmOverloads gives Java callers overloads with zero, one or two arguments; omitted ones
         * are null.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(pharmacy: EmergencyPharmacy? = null, location: Location? = null): Fragment =
            EmergencyPharmacyFragment().apply {
                // Null values are stored too; the argument delegates then read them back as null.
                withArguments(
                    PARAM_EMERGENCY_PHARMACY to pharmacy,
                    CURRENT_LOCATION to location
                )
            }
    }
}

/*
 * Hosts the settings screen and shows one settings option at a time in the main container. If the
 * layout has a list container, a SettingsListFragment is added there and the content waits for an
 * option event; otherwise the chosen option is shown directly. The current choice is kept as an
 * ordinal in selectedOption. It is seeded from arguments, restored from saved state, and updated
 * by ItemEvents carrying a SettingsOption from the event bus. Each choice either starts a feedback
 * email or replaces the content fragment, then hides the keyboard and rebuilds the menu, whose
 * search help item tracks YOUR_PHARMACY.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import norlator.mobile.wub.de.apothekeelixier.utils.sendFeedbackEmail
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.about.AboutFragment
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment3
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ItemEvent
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalFragment
import norlator.mobile.wub.de.apothekeelixier.ui.userdata.UserDataFragment
import norlator.mobile.wub.de.apothekeelixier.ui.developer.DeveloperFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAdder
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAnimations
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideLeftAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpScreen
import norlator.mobile.wub.de.apothekeelixier.ui.tracking.TrackingFragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_master_settings.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MasterSettingsFragment : BaseFragment(R.layout.fragment_master_settings) {

    @Inject
    lateinit var eventManager: EventManager

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var pharmacySearchHelpScreen: PharmacySearchHelpScreen

    /**
     * Falls back to the USER_DATA ordinal when the fragment was created without this argument.
     */
    private val selectionArg: Int by argument(SELECTED_OPTION_EXTRA, SettingsOption.USER_DATA.ordinal)
    private val finishOnSave: Boolean by argument(EXTRA_FINISH_ON_SAVE, false)
    /**
     * Stays -1 until onViewCreated assigns it. fromOrdinal indexes values() directly, so
     * getSelectedOption and the menu code must not run before then.
     */
    private var selectedOption: Int = -1
    /**
     * Starts as an already disposed handle, so onDestroyView can dispose it even if no
     * subscription was made.
     */
    private var eventSubscription = Disposables.disposed()

    /**
     * Used only for option content: tablets slide it in from the side and phones slide it up. The
     * list fragment always uses SlideLeftAnimator.
     */
    private val containerType: FragmentAnimations
        get() = if (deviceType.isTablet()) {
            SlideLeftAnimator.INSTANCE
        } else {
            SlideUpAnimator.INSTANCE
        }

    companion object {

        private const val SELECTED_OPTION_EXTRA = "SELECTED_OPTION_EXTRA"
        private const val EXTRA_FINISH_ON_SAVE = "EXTRA_FINISH_ON_SAVE"
        private const val EXTRA_ITEM = "EXTRA_ITEM"

        private val instanceStateKey = "${MasterSettingsFragment::class.java.simpleName}_INSTANCE_STATE"

        @JvmStatic
        fun newInstance(
            tab: SettingsOption,
            finishOnSave: Boolean
        ): Fragment {
            val fragment = MasterSettingsFragment()
            // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
            // fragment, and the search help item never appears.
            fragment.setHasOptionsMenu(true)
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_FINISH_ON_SAVE, finishOnSave)
            // Stores the ordinal rather than the enum, so the position of each SettingsOption
            // constant is what identifies it here and in saved state.
            bundle.putInt(SELECTED_OPTION_EXTRA, tab.ordinal)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Tablets always report SETTINGS. Phones report the shown option's own target, for example
     * SECURITY gives SETTINGS_PIN.
     */
    override fun getAppNavigation(): AppNavigation =
        if (deviceType.isTablet())
            AppNavigation.SETTINGS
        else
            getSelectedOption().navigation

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the ordinal lets a recreated fragment reopen the option the user last chose
        // instead of the argument's option.
        outState.putInt(instanceStateKey, selectedOption)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state wins over the argument. getInt also returns selectionArg when the bundle
        // lacks the key.
        selectedOption = savedInstanceState?.getInt(instanceStateKey, selectionArg)
                ?: selectionArg

        // With a list container, nothing is shown in the content area here. The list posts an
        // ItemEvent for the initial option once its config loads, and the subscription below turns
        // that into applyOption.
        list_fragment_container?.let {
            showOptionList()
        } ?: run {
            applyOption(SettingsOption.fromOrdinal(selectedOption))
        }

        // Listen to the options selected in the settings list
        subscribeToEvents()
    }

    private fun showOptionList() {
        val listFragment = SettingsListFragment()
        // Passes the current option, so the list can mark it selected and post it back as the
        // first event.
        listFragment.withArguments(EXTRA_ITEM to getSelectedOption())
        FragmentAdder(
            childFragmentManager,
            listFragment,
            R.id.list_fragment_container,
            addToBackStack = false
        ).show(SlideLeftAnimator.INSTANCE)
    }

    /**
     * Sets selectedOption before anything else so the menu refresh below sees the new option.
     */
    fun showOption(option: SettingsOption) {
        selectedOption = option.ordinal
        // FEEDBACK starts an email instead of replacing the content, so the content area keeps its
        // previous fragment.
        if (option == SettingsOption.FEEDBACK) {
            sendFeedbackEmail(context!!) {
                // Shows whatever value the callback hands over as a short toast.
                Toast.makeText(context!!, it, Toast.LENGTH_SHORT).show()
            }
        } else {
            FragmentReplacer(
                childFragmentManager,
                createFragment(option),
                R.id.main_fragment_container,
                addToBackStack = false
            ).show(containerType)
        }
        ViewUtils.hideKeyboard(this)
        // Triggers onPrepareOptionsMenu, so the search help item's visibility follows the option
        // just shown.
        activity?.invalidateOptionsMenu()
    }

    /**
     * FEEDBACK falls into the default branch and yields a USER_DATA screen, though showOption
     * never asks for it.
     */
    private fun createFragment(option: SettingsOption): Fragment = when (option) {
        // Forwards finishOnSave to the user data screen under the same key this fragment reads it
        // from.
        SettingsOption.USER_DATA -> UserDataFragment().also {
            it.withArguments(EXTRA_FINISH_ON_SAVE to finishOnSave)
        }
        SettingsOption.YOUR_PHARMACY -> ChangePharmacyFragment3.newInstance()
        SettingsOption.IMPRINT -> LegalFragment.imprint()
        SettingsOption.PRIVACY -> LegalFragment.privacy()
        SettingsOption.ABOUT -> AboutFragment()
        SettingsOption.TRACKING -> TrackingFragment()
        SettingsOption.EXPORT -> ExportSettingsFragment()
        SettingsOption.SECURITY -> SecuritySettingsFragment()
        SettingsOption.DEVELOPER -> DeveloperFragment()
        else -> createFragment(SettingsOption.USER_DATA)
    }

    /**
     * Throws for any ordinal outside 0..9, such as the initial -1.
     */
    private fun getSelectedOption(): SettingsOption = SettingsOption.fromOrdinal(selectedOption)

    private fun subscribeToEvents() {
        // Only events whose item is a SettingsOption get through, which makes the cast in the next
        // step hold.
        eventSubscription = eventManager.bus()
            .observe()
            .ofType(ItemEvent::class.java)
            .filter { it.item is SettingsOption }
            .map { it as ItemEvent<SettingsOption> }
            .subscribe { event ->
                event?.let { applyOption(it.item) }
            }
    }

    private fun applyOption(option: SettingsOption) {
        selectedOption = option.ordinal
        showOption(option)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.pharmacy_search_menu, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops option events from reaching this fragment after its views, and the containers they
        // fill, are gone.
        eventSubscription.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search_help_menu) {
            pharmacySearchHelpScreen.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        updateSearchHelpItem(menu)
        themer.tintMenus(menu)
    }

    private fun updateSearchHelpItem(menu: Menu) {
        val item = menu.findItem(R.id.search_help_menu)
        // Shown only while the pharmacy change screen is the current option.
        item.isVisible = getSelectedOption() == SettingsOption.YOUR_PHARMACY
        // On layouts with the list pane, the icon is swapped for the black help drawable.
        if (list_fragment_container != null) {
            item.icon = ContextCompat.getDrawable(context!!, R.drawable.ic_help_black)
        }
    }
}

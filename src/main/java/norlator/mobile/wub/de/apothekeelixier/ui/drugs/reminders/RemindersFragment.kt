/*
 * Hosts the reminder list and, when the layout has a details container, a details pane beside it.
 * List, search and details callbacks all end in showItemDetails, which starts
 * ReminderDetailsActivity in single pane or replaces the details container in dual pane. Before
 * details or a new search are shown, the view model is asked whether reminders may be displayed;
 * if not, the legal dialog appears first, and acceptance is recorded through
 * userDisabledLegalInfo(true). selectedId and pendingDialog hold the dual-pane selection and the
 * handle to the current details.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.DayPlanFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAnimations
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideRightAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_list_details.details_fragment_container
import kotlinx.android.synthetic.main.fragment_list_details.list_fragment_container
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class RemindersFragment : BaseFragment(R.layout.fragment_list_details),
    ReminderDetailsFragment.Callback,
    DrugSearchFragment.Callback,
    RemindersListFragment.Callback.General,
    RemindersListFragment.Callback.AdapterRefreshed {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var remindersMenu: RemindersMenu

    @Inject
    lateinit var reminderLegalInfoScreen: LegalInfoDialog

    override fun getAppNavigation(): AppNavigation =
        AppNavigation.REMINDERS

    private lateinit var viewModel: RemindersRootViewModel

    /** Details currently shown in the details container */
    private var pendingDialog: Disposable = Disposables.disposed()

    /** Id of the item selected in dual pane mode, -1 if none */
    private var selectedId = -1L

    // Dual pane when the layout contains a details container
    private fun isDualPane(): Boolean = detailsContainerId != 0

    /**
     * Looked up on every access; it is null until the list fragment has been added.
     */
    private val listFragment: RemindersListFragment?
        get() = childFragmentManager.findFragmentById(listContainerId) as RemindersListFragment?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so the same view model instance is reused when this fragment's
        // view is recreated.
        viewModel = ViewModelProviders.of(requireActivity(), viewModelFactory)
            .get(RemindersRootViewModel::class.java).apply {
                initComponent(viewLifecycleOwner)
                refreshOnboarding()
                loadHints()
                // Both events only invalidate the menu, so onPrepareOptionsMenu runs again with
                // the view model's current state.
                shouldRemindersBeDisplayed.observeEvent(viewLifecycleOwner) {
                    this@RemindersFragment.activity?.invalidateOptionsMenu()
                }
                shouldLegalInfoBeDisplayed.observeEvent(viewLifecycleOwner) {
                    this@RemindersFragment.activity?.invalidateOptionsMenu()
                }
                shouldItemBeSelected.observeEvent(viewLifecycleOwner, ::showPendingItem)
            }

        // init the list_fragment_container
        if (childFragmentManager.findFragmentById(listContainerId) == null) {
            FragmentReplacer(childFragmentManager, RemindersListFragment(), listContainerId).show()
        }

        setHasOptionsMenu(true)
    }

    /**
     * NULL_ITEM means nothing to show, which clears the details. When the legal dialog is needed,
     * the same steps wait for OK, and Cancel changes nothing.
     */
    private fun showPendingItem(item: Item) {

        if (viewModel.canDisplayReminders()) {
            if (isDualPane()) {
                // Clearing selectedId first means the next tap on the same item is not ignored by
                // onItemSelected.
                selectedId = -1L
                listFragment?.reloadItems()
            }
            if (item != Item.NULL_ITEM) {
                showItemDetails(item)
            } else {
                disposePendingDialog()
            }
        } else {
            reminderLegalInfoScreen.showLegalInfoDialog {
                viewModel.userDisabledLegalInfo(true)
                if (isDualPane()) {
                    selectedId = -1L
                    listFragment?.reloadItems()
                }
                if (item != Item.NULL_ITEM) {
                    showItemDetails(item)
                } else {
                    disposePendingDialog()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        remindersMenu.inflate(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears any details handle so it does not outlive the view.
        disposePendingDialog()
    }

    override fun onListAdapterRefreshed() {
        viewModel.refreshOnboarding()
        viewModel.loadHints()
    }

    override fun onCreateNewReminderPressed() {
        if (viewModel.canDisplayReminders()) {
            val fragment = DrugSearchFragment.create(SearchScreen.Reminders)
            // The target lets the search dialog reach this fragment, which implements
            // DrugSearchFragment.Callback.
            fragment.setTargetFragment(this, 0)
            fragment.show(fragmentManager!!, DrugSearchFragment::class.java.name)
        } else {
            reminderLegalInfoScreen.showLegalInfoDialog {
                viewModel.userDisabledLegalInfo(true)
                val fragment = DrugSearchFragment.create(SearchScreen.Reminders)
                fragment.setTargetFragment(this, 0)
                fragment.show(fragmentManager!!, DrugSearchFragment::class.java.name)
            }
        }
    }

    override fun onItemSelected(item: Item) {
        if (isDualPane()) {
            // In dual pane, tapping the item already shown does nothing: with selectedId at 5,
            // tapping item 5 returns here. An item without an id fails at the !! below.
            if (item._id != null && item._id == selectedId) return
            selectedId = item._id!!
        } else {
            listFragment?.reloadItems()
        }
        showItemDetails(item)
    }

    override fun onItemsDeleted(items: List<Item>) {
        // Details are cleared only when the deleted items include the one shown.
        if (isDualPane() && items.any { it._id == selectedId }) {
            disposePendingDialog()
        }
        viewModel.refreshOnboarding()
    }

    override fun onItemsReturned(items: List<Item>) {
        // first() throws on an empty list, and only the first returned item is opened.
        val item = items.first()
        if (isDualPane()) {
            selectedId = -1L
            listFragment?.reloadItems()
        }
        showItemDetails(item)
    }

    override fun onReminderSaved(item: Item) {
        if (isDualPane()) {
            // The saved reminder becomes the selection: resetSelection clears the old highlight,
            // then onItemSelectedById marks the new one.
            selectedId = item._id!!
            listFragment?.resetSelection()
            listFragment?.onItemSelectedById(selectedId)
            showItemDetails(item)
        }
        viewModel.refreshOnboarding()
    }

    override fun onReminderDeleted(item: Item) {
        if (isDualPane()) {
            selectedId = -1L
            listFragment?.resetSelection()
            disposePendingDialog()
        }
        viewModel.refreshOnboarding()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            R.id.day_planner -> {
                // The tag is the literal text "javaClass".
                DayPlanFragment().show(fragmentManager!!, "javaClass")
            }
            R.id.new_reminder -> {
                onCreateNewReminderPressed()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }
        return result
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        remindersMenu.onPrepareMenu(menu, viewModel)
    }

    /**
     * In dual pane the old details handle is disposed before the new one is stored, so at most one
     * is tracked.
     */
    private fun showItemDetails(item: Item) {
        if (!isDualPane()) {
            ReminderDetailsActivity.start(requireContext(), item)
        } else {
            disposePendingDialog()
            pendingDialog = FragmentReplacer(
                childFragmentManager,
                ReminderDetailsFragment.newInstance(item),
                detailsContainerId
            ).show(dialogHost)
        }
    }

    private val listContainerId get() = list_fragment_container.id

    /**
     * In a layout without the details view this is 0, which isDualPane reads as single pane.
     */
    private val detailsContainerId
        get() = details_fragment_container?.id ?: 0

    private val dialogHost: FragmentAnimations
        get() = if (isDualPane()) SlideUpAnimator.INSTANCE else SlideRightAnimator.INSTANCE

    /**
     * pendingDialog starts as Disposables.disposed(), so calling this before any details are shown
     * does nothing.
     */
    private fun disposePendingDialog() {
        pendingDialog.dispose()
    }
}

/*
 * Shows the user's own drug list and drives one action button that adds medicine normally, or
 * cancels or deletes the selection in delete mode. createViewModel subscribes to MyDrugsViewModel:
 * itemsChanged opens a confirmation dialog whose confirm calls confirmDelete, and itemsDeleted
 * clears the selection, notifies the Callback host and reloads the activity-scoped reminder view
 * models. Button labels follow the selection mode and the displayed items. The layout constraints
 * switch with an animated transition whenever the list becomes empty or non-empty.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.transition.TransitionManager
import norlator.mobile.wub.de.apothekeelixier.commons.DrugRemoveConfirmDialog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.ConstraintsVariants
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugListConstraints
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugItemTouchCallback
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.BaseDrugListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel.DrugListMode
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersRootViewModel
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MyDrugsFragment : BaseDrugListFragment() {

    /**
     * Holds the open confirmation dialog's subscription; it starts empty, so disposing it before
     * any dialog was shown has no effect.
     */
    private var deleteDialogDisposable = Disposables.empty()

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: MyDrugsViewModel
    private lateinit var reminderViewModel: RemindersListViewModel
    private lateinit var remindersRootViewModel: RemindersRootViewModel

    /**
     * Both the visible button and the invisbutton view get the same label, so their texts never
     * differ.
     */
    private fun setButtonText(textRes: Int) {
        val views = listOf(
                requireView().findViewById<AppCompatTextView>(R.id.button),
                requireView().findViewById<AppCompatTextView>(R.id.invisbutton))

        views.forEach { it.setText(textRes) }
    }

    private fun onItemsDeleted(items: List<DrugListItem>) {
        // The selection is cleared only in DELETE mode; in other modes it is left untouched.
        if (selectionMode == DrugListMode.DELETE) {
            clearSelection()
        }
        // Each DrugListItem is unwrapped to its Item for the host; if no host implements Callback,
        // nobody is notified but the reminders still reload.
        callback?.onItemsDeleted(items.map { it.item })
        reminderViewModel.reload()
        remindersRootViewModel.refresh()
    }

    /**
     * Rebuilds the root's constraints for the empty or filled state, with tablet variants when the
     * device is a tablet.
     */
    private fun applyEmptyLayout(empty: Boolean) {
        val context = requireActivity()
        val isTablet = deviceType.isTablet()

        val variants = ConstraintsVariants(isTablet = isTablet)
        val constraints = DrugListConstraints(context, empty, variants)

        // The transition must begin before applyTo so that the constraint change is animated
        // instead of jumping.
        TransitionManager.beginDelayedTransition(
                requireView().findViewById(R.id.uiDrugListRoot))

        constraints.applyTo(requireView().findViewById(R.id.uiDrugListRoot))
    }


    private fun showDeleteConfirmation(items: List<DrugListItem>) {
        // The previous dialog is disposed first, so a repeated itemsChanged event leaves at most
        // one confirmation open.
        deleteDialogDisposable.dispose()
        deleteDialogDisposable = DrugRemoveConfirmDialog(requireContext(),
                items.size,
                items.any { it.hasReminder }) { viewModel.confirmDelete(items) }.showConfirmation()
    }

    /**
     * Looks up the host in order: parent fragment, then target fragment, then activity; the first
     * that implements Callback wins, and the result is null if none does. It is recomputed on
     * every access.
     */
    private val callback: Callback?
        get() = (parentFragment as? Callback)
                ?: (targetFragment as? Callback)
                ?: (activity as? Callback)

    private fun onActionButtonPressed() {
        if (selectionMode == DrugListMode.DELETE) {
            // A null selection counts as empty, so pressing with nothing selected leaves delete
            // mode; with two items selected, both go to deleteItems.
            val selectedItems = viewModel.selectedItems.value ?: listOf()
            if (selectedItems.isEmpty()) {
                viewModel.finishDeleteMode()
            } else {
                viewModel.deleteItems(selectedItems)
            }
        } else {
            callback?.onAddMedicinePressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.button_background).setOnClickListener { onActionButtonPressed() }

        // This uses viewModel after super.onViewCreated, so the lateinit viewModel must already be
        // assigned by createViewModel, or access throws.
        DrugItemTouchCallback(adapter, viewModel).also {
            ItemTouchHelper(it).attachToRecyclerView(requireView().findViewById(R.id.recycler_view))
        }

        ViewUtils.setBackButtonVisible(requireView().findViewById(R.id.toolbar), false)

        themer.styleButton(requireView().findViewById(R.id.button_background))
    }

    override fun onItemsLoaded(items: List<DrugListItem>) {
        super.onItemsLoaded(items)

        applyEmptyLayout(items.isEmpty())
    }

    override fun createViewModel(): DrugListViewModel {
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(MyDrugsViewModel::class.java)
                .apply {
                    // All observers are bound to viewLifecycleOwner, which exists only while the
                    // fragment has a view, so they stop when the view is destroyed.
                    observe(viewLifecycleOwner, false)

                    itemsChanged.observe(viewLifecycleOwner, Observer {
                        showDeleteConfirmation(it)
                    })
                    itemsDeleted.observe(viewLifecycleOwner, Observer {
                        onItemsDeleted(it)
                    })
                }

        // These are scoped to the activity, so their instances are shared with other fragments of
        // it; activity!! throws if the fragment is detached.
        reminderViewModel = ViewModelProviders.of(activity!!, viewModelFactory)
                .get(RemindersListViewModel::class.java)

        remindersRootViewModel = ViewModelProviders.of(activity!!, viewModelFactory)
                .get(RemindersRootViewModel::class.java)

        return viewModel
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The dialog's subscription is disposed so that it does not outlive the view it was shown
        // from.
        deleteDialogDisposable.dispose()
    }

    override fun onSelectionModeChanged(mode: DrugListMode) {
        super.onSelectionModeChanged(mode)
        setButtonText(
                when (mode) {
                    DrugListMode.DELETE -> R.string.cancel_label
                    else -> R.string.add_medicinal_products
                })
    }

    override fun onDisplayedItemsChanged(items: List<DrugListItem>) {
        super.onDisplayedItemsChanged(items)
        // In DELETE mode the label is Cancel when no items are displayed and Delete otherwise.
        // Outside delete mode, the first displayed item is reported to the host as selected.
        if (selectionMode == DrugListMode.DELETE) {
            setButtonText(
                    if (items.isEmpty()) R.string.cancel_label
                    else R.string.delete_label)
        } else if (items.isNotEmpty()) {
            callback?.onItemSelected(items.first().item)
        }
    }

    interface Callback {
        fun onAddMedicinePressed()
        fun onItemSelected(item: Item)
        fun onItemsDeleted(items: List<Item>)
    }
}

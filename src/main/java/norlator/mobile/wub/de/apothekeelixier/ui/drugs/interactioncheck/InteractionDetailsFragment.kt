/*
 * Shows one stored interaction check, chosen by a database id argument, as a recycler list of
 * drugs, headers, messages and interaction results. The InteractionDetailsViewModel drives it:
 * onStart asks for a load or for edit mode, and each DetailsState it emits goes through
 * handleDetailsState, which refreshes the list, swaps the edit buttons or opens a dialog, then
 * hides the loading layout. User actions such as adding, deleting, renaming and cancelling are
 * passed back to the view model, most of them showing the loading layout first. Whether the host
 * is InteractionDetailsActivity decides between acting on that activity and reporting through a
 * Callback.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import com.chauthai.swipereveallayout.ViewBinderHelper
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DuplicateTreatment
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.Interaction
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ClickCommand
import norlator.mobile.wub.de.apothekeelixier.ui.customview.RecyclerViewTransitionFix
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.DetailsState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDetailsItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDrugModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionHeaderItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.TextItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.MessageItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.WarningState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemComparator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.parcel.Parcelize
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * As DrugSearchFragment.Callback it receives the drugs picked in the search dialog opened by
 * openDrugSearch.
 */
class InteractionDetailsFragment : BaseFragment(R.layout.interactions_details_fragment), DrugSearchFragment.Callback {

    @Inject
    lateinit var modelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var subtitleExtractor: DrugSubtitleExtractor

    /**
     * Falls back to 0 when the argument is missing; every load, add, delete and rename request
     * uses this id.
     */
    private val interactionEntryDatabaseId: Long by argument("INTERACTION_ENTRY", 0L)
    private val interactionInitialNameArg: String? by argument("INTERACTION_NAME")

    private lateinit var viewModel: InteractionDetailsViewModel

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator
    /**
     * Computed once, on first read, which happens in onViewCreated when the activity is attached.
     * Standalone means the fragment fills InteractionDetailsActivity, which has its own toolbar
     * and options menu.
     */
    private val isStandalone by lazy { activity is InteractionDetailsActivity }

    /**
     * Holds the edit-mode flag and the items marked for deletion. It is restored in onViewCreated
     * and read in onStart, so a recreated fragment comes back in edit mode.
     */
    var state = State()

    /**
     * Dismisses the max-items dialog. It is replaced each time that dialog opens and is disposed
     * in onDestroyView.
     */
    private var dialogDisposable: Disposable = Disposables.empty()
    /**
     * Holds the open retry dialog. It is disposed before a new one opens, so at most one retry
     * dialog is shown.
     */
    private var confirmDisposable: Disposable = Disposables.empty()

    /**
     * Swaps the bottom buttons. In edit mode cancel and delete are shown and add is hidden.
     * Outside it, add reappears only when embedded, matching onViewCreated.
     */
    private fun setEditMode(editMode: Boolean) {
        val cancelEdit = requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditCancel)
        if (editMode) {
            cancelEdit.setVisible(true)
            requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditDelete).setVisible(true)
            requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDetailsAddNewMed).setVisible(false)
        } else {
            cancelEdit.setVisible(false)
            requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditDelete).setVisible(false)
            requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDetailsAddNewMed).setVisible(!isStandalone)
        }
        // Recorded in state so onSaveInstanceState keeps the mode.
        state = state.copy(isEditMode = editMode)
    }

    private fun handleDetailsState(detailsState: DetailsState) {
        // Both list states replace the rows before switching the buttons. The dialog states leave
        // the list as it is.
        when (detailsState) {
            is DetailsState.EnterEditMode -> {
                updateItems(detailsState.items)
                setEditMode(true)
            }
            is DetailsState.Items -> {
                updateItems(detailsState.items)
                setEditMode(false)
            }
            is DetailsState.ShowItemsConfirmation -> showItemsConfirmation(detailsState.items)
            is DetailsState.ShowDeleteConfirmation -> showDeleteConfirmation()
            is DetailsState.ShowMaxItems -> showMaxItemsDialog(detailsState.message)
            is DetailsState.Closed -> if (isStandalone) {
                activity?.finish()
            } else {
                findCallback()?.apply {
                    onInteractionCheckDeletedFromDetails()
                    // Long.MIN_VALUE is the same value EntryLoaded sends when the entry has no
                    // dbId.
                    onEntryUpdated(Long.MIN_VALUE)
                }
            }
            is DetailsState.EntryLoaded -> {
                if (isStandalone) {
                    activity?.findViewById<Toolbar>(R.id.toolbar)
                            ?.title = detailsState.interaction.name
                } else {
                    // Embedded hosts learn the loaded entry's id; standalone only retitles the
                    // toolbar.
                    findCallback()?.onEntryUpdated(detailsState.interaction.dbId ?: Long.MIN_VALUE)
                }
            }
        }
        // Runs after every state, including dialog states, so any loading shown by an add, delete
        // or start ends with the next emission.
        requireView().findViewById<LoadingLayout>(R.id.uiDetailsLoadingLayout).setLoadingVisible(false)
    }

    private fun updateItems(items: List<InteractionDetailsItem>) {
        // The callback receives the new row list. For example, with rows [drug, drug, header] the
        // list scrolls to position 2. With no header nothing scrolls.
        adapter.update(items, object : TypedViewHolderAdapter.PreDispatchUpdates<Any> {
            override fun run(data: List<Any>) {
                // Keep the first header in view after the list changes
                val headerIndex = data.indexOfFirst { it is InteractionHeaderItem }
                if (headerIndex >= 0) {
                    requireView().findViewById<RecyclerViewTransitionFix>(R.id.uiInteractionDetailsRecyler).scrollToPosition(headerIndex)
                }
            }
        })
    }

    /**
     * On retry the same items are sent again through onItemsReturned, which shows loading and
     * repeats addItems. On cancel, standalone closes the activity and embedded tells the view
     * model.
     */
    private fun showItemsConfirmation(items: List<Item>) {
        confirmDisposable.dispose()
        confirmDisposable = RetryConnectionDialog(context!!,
                { onItemsReturned(items) },
                {
                    if (isStandalone) {
                        activity?.finish()
                    } else {
                        viewModel.onRetryCancelled()
                    }
                }
        ).showConnectionRetry()
    }

    /**
     * Retry reloads the entry rather than repeating the deletion; cancel behaves as in
     * showItemsConfirmation.
     */
    private fun showDeleteConfirmation() {
        confirmDisposable.dispose()
        confirmDisposable = RetryConnectionDialog(context!!,
                { viewModel.loadEntry(interactionEntryDatabaseId) },
                {
                    if (isStandalone) {
                        activity?.finish()
                    } else {
                        viewModel.onRetryCancelled()
                    }
                }
        ).showConnectionRetry()
    }

    /**
     * A null message falls back to the default max-items text. The dialog only has an OK button
     * with no action.
     */
    private fun showMaxItemsDialog(message: String?) {
        val builder = requireActivity()
                .styledAlertDialog()
        val txtMessage = message ?: getString(R.string.wwc_max_items_dialog_msg)
        builder.setMessage(txtMessage)
        builder.setPositiveButton(R.string.ok_label, null)
        val dialog = builder.show()
        themer.tintDialogs(dialog)

        // A previous max-items dialog is dismissed here before this one's dismissal is stored.
        dialogDisposable.dispose()
        dialogDisposable = Disposables.fromAction {
            dialog.dismiss()
        }
    }

    private fun openDrugSearch() {
        DrugSearchFragment
                .create(SearchScreen.Interaction)
                .show(childFragmentManager, DrugSearchFragment::class.java.name)
    }

    private fun showDetailsFor(warning: WarningState) {

        // Without a free dialog slot in standalone mode the callback handles the warning
        if (isStandalone && fragmentManager?.findFragmentByTag("INTERACTION DETAILS DIALOG") == null) {
            // Each warning kind opens its own details dialog under the tag checked above.
            val dialog = when (warning) {
                is WarningState.DoubleTherapy -> DoubleTherapyDetailsFragment.newInstance(warning.treatment)
                is WarningState.Severity1 -> Severity1DetailsFragment.newInstance(warning.interaction)
                is WarningState.Severity2 -> Severity2DetailsFragment.newInstance(warning.interaction)
            }
            // Throws if the fragment is no longer attached to a fragment manager.
            dialog.show(fragmentManager!!, "INTERACTION DETAILS DIALOG")
        } else {
            when (warning) {
                is WarningState.DoubleTherapy -> findCallback()?.onDoubleTreatmentDetails(warning.treatment)
                is WarningState.Severity1 -> findCallback()?.onSeverity1Details(warning.interaction)
                is WarningState.Severity2 -> findCallback()?.onSeverity2Details(warning.interaction)
            }
        }
    }

    /**
     * Searched in order: parent fragment, then target fragment, then activity. With none of them
     * implementing Callback this returns null and every callback call is skipped.
     */
    private fun findCallback(): Callback? = parentFragment as? Callback
            ?: (targetFragment as? Callback) ?: (activity as? Callback)

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the key onViewCreated reads back.
        outState.putParcelable("INTERACTION DETAILS STATE", state)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the entry is reloaded each time the fragment becomes visible
        // again. After recreation in edit mode it re-enters edit mode with the saved marked items.
        if (state.isEditMode) {
            viewModel.enterEditMode(interactionEntryDatabaseId, state.markedForDeletion)
        } else {
            viewModel.loadEntry(interactionEntryDatabaseId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this@InteractionDetailsFragment.setHasOptionsMenu(isStandalone)
        AppLog.d(this, "Starting InteractionDetailsFragment2 with db id $interactionEntryDatabaseId")

        // State must be restored here, before onStart reads it.
        state = savedInstanceState?.run {
            getParcelable<State>("INTERACTION DETAILS STATE")
        } ?: State()

        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDetailsAddNewMed).setVisible(!isStandalone)

        // The adapter outlives the view, so each new recycler view gets the same adapter.
        requireView().findViewById<RecyclerViewTransitionFix>(R.id.uiInteractionDetailsRecyler).setAdapter(adapter)
        requireView().findViewById<RecyclerViewTransitionFix>(R.id.uiInteractionDetailsRecyler).setItemAnimator(itemAnimator)

        // Scoped to this fragment, so the view model and its state survive view recreation.
        // viewModel is set here before onStart first uses it.
        val vm = ViewModelProviders.of(this@InteractionDetailsFragment, modelFactory)
                .get(InteractionDetailsViewModel::class.java)
        viewModel = vm

        // The observers are tied to the view lifecycle and stop when the view is destroyed.
        vm.detailsState.observe(viewLifecycleOwner, Observer<DetailsState> { model ->
            handleDetailsState(model)
        })

        vm.warningDetails.observe(viewLifecycleOwner, Observer<WarningState> { warningModel ->
            showDetailsFor(warningModel)
        })

        vm.nameChangeRequests.observe(viewLifecycleOwner, Observer<InteractionEntry> { entry ->
            showNameDialog(entry.name)
        })

        // Shown until the first DetailsState arrives, when handleDetailsState hides it.
        requireView().findViewById<LoadingLayout>(R.id.uiDetailsLoadingLayout).setLoadingVisible(true)

        themer.applyLightButtonStyle(
                requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDetailsAddNewMed),
                requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditCancel),
                requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditDelete)
        )

        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDetailsAddNewMed).setOnClickListener {
            openDrugSearch()
        }

        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditCancel).setOnClickListener {
            // Leaves edit mode by reloading the entry; the local state is reset to its defaults.
            viewModel.loadEntry(interactionEntryDatabaseId, false)
            state = state.cleared()
        }
        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionDrugsEditDelete).setOnClickListener {
            // The marked set is copied into an ArrayList sized to it before being sent, then the
            // local state is reset.
            viewModel.deleteItems(interactionEntryDatabaseId, state.markedForDeletion.toCollection(ArrayList(state.markedForDeletion.size)))
            state = state.cleared()
        }

        // The toolbar shows the passed-in name right away. In standalone an EntryLoaded state
        // later sets it to the stored name.
        val initialName = interactionInitialNameArg
        if (initialName != null) {
            activity?.findViewById<Toolbar>(R.id.toolbar)?.let {
                it.title = initialName
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 9211 is the request code showNameDialog gives the rename dialog as its target. A
            // missing or blank name leaves the entry unchanged.
            9211 -> {
                val entered = data?.getStringExtra("ENTERED_NAME_EXTRA")
                if (entered != null && entered.isNotBlank()) {
                    viewModel.rename(interactionEntryDatabaseId, entered)
                }
            }
        }
    }

    /**
     * Called by the drug search and by the retry dialog. Loading stays visible until the view
     * model's next state.
     */
    override fun onItemsReturned(items: List<Item>) {

        requireView().findViewById<LoadingLayout>(R.id.uiDetailsLoadingLayout).setLoadingVisible(true)
        AppLog.d(this, "New items added  $items")
        viewModel.addItems(interactionEntryDatabaseId, items)
    }

    /** A result row was tapped: its warning's details are shown. */
    fun onWarningClicked(item: InteractionListItem) = viewModel.onWarningSelected(item)

    /** The delete behind a swiped drug row: the drug leaves the check, which is checked again. */
    fun onDeleteClicked(model: InteractionDrugModel) {
        requireView().findViewById<LoadingLayout>(R.id.uiDetailsLoadingLayout).setLoadingVisible(true)
        // A single-drug list goes through the same delete path as the edit-mode delete.
        viewModel.deleteItems(interactionEntryDatabaseId, listOf(model.item))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only reached in standalone, since onViewCreated enables the options menu only then.
        inflater.inflate(R.menu.interaction_details, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.uiChangeName -> {
                // The view model answers on nameChangeRequests, whose observer opens
                // showNameDialog with the entry's current name.
                viewModel.requestNameChange(interactionEntryDatabaseId)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        // Dismisses any open max-items or retry dialog with the view.
        dialogDisposable.dispose()
        confirmDisposable.dispose()
        super.onDestroyView()
    }

    /**
     * The drug name header opens the rename dialog pre-filled with its text; every other header
     * opens the drug search.
     */
    fun createClickCommand(item: InteractionHeaderItem) = ClickCommand {
        if (item is InteractionHeaderItem.DrugNameHeaderItem) {
            showNameDialog(item.text)
        } else {
            openDrugSearch()
        }
    }

    private fun showNameDialog(text: String?) {
        // The tag check keeps a second tap from opening another rename dialog. Throws if the
        // fragment is detached.
        if (fragmentManager!!.findFragmentByTag(EditNameDialogFragment::class.java.name) == null) {
            val dialog = EditNameDialogFragment.newInstance(text)
            // The target fragment and request code route the entered name to onActivityResult.
            dialog.setTargetFragment(this, 9211)
            dialog.show(fragmentManager!!, EditNameDialogFragment::class.java.name)
        }
    }

    @Parcelize
    data class State(val isEditMode: Boolean = false, val markedForDeletion: Set<Item> = setOf()) : Parcelable {
        /**
         * Returns the defaults: not editing, nothing marked.
         */
        fun cleared() = copy(isEditMode = false, markedForDeletion = setOf())
    }

    companion object {
        /**
         * The id and optional name are stored as arguments and read back by the argument
         * delegates.
         */
        fun newInstance(entryId: Long, name: String? = null): InteractionDetailsFragment =
                InteractionDetailsFragment().apply {
                    withArguments(
                            "INTERACTION_ENTRY" to entryId,
                            "INTERACTION_NAME" to name
                    )
                }
    }

    private fun createAdapter(): TypedViewHolderAdapter<Any> {
        // One binding per row class. The four header classes share one layout and binder type,
        // each with its own HeaderItemBinder. The comparator decides which rows count as the same
        // item when the list updates.
        return TypedViewHolderAdapter.Builder<Any>().apply {
            addBinding(
                    DrugItemBinder(
                            R.layout.li_interaction_drug2,
                            InteractionDrugModel::class.java,
                            ViewBinderHelper().also {
                                // Opening one row's swipe closes any other open row.
                                it.setOpenOnlyOne(true)
                            },
                            this@InteractionDetailsFragment
                    )
            )
            addBinding(
                    StringHeaderBinder(
                            createItemBinder(),
                            R.layout.li_header_title2,
                            InteractionHeaderItem.StringHeaderItem::class.java
                    )
            )
            addBinding(
                    StringHeaderBinder(
                            createItemBinder(),
                            R.layout.li_header_title2,
                            InteractionHeaderItem.MedicinesNavItem::class.java
                    )
            )
            addBinding(
                    StringHeaderBinder(
                            createItemBinder(),
                            R.layout.li_header_title2,
                            InteractionHeaderItem.DrugNameHeaderItem::class.java
                    )
            )
            addBinding(
                    StringHeaderBinder(
                            createItemBinder(),
                            R.layout.li_header_title2,
                            InteractionHeaderItem.ResultsFoundNavItem::class.java
                    )
            )
            addBinding(
                    MessageBinder(R.layout.li_message2, MessageItem::class.java, this@InteractionDetailsFragment)
            )
            addBinding(
                    ExpandingMessageBinder(R.layout.li_message_expanding, TextItem::class.java)
            )
            addBinding(
                    InteractionItemBinder(R.layout.li_interaction2, InteractionListItem::class.java, this@InteractionDetailsFragment)
            )
            setItemComparator(ItemComparator(InteractionDetailsItemComparator))
        }.build()

    }

    private fun createItemBinder() = HeaderItemBinder(this)

    /**
     * Built once with the fragment itself and kept across view recreation.
     */
    private val adapter = createAdapter()

    /**
     * Implemented by an embedded host, located through findCallback. onEntryUpdated gets the
     * loaded entry's id, or Long.MIN_VALUE once the check is closed or has no id.
     */
    interface Callback {
        fun onEntryUpdated(selectedInteractionDbId: Long)
        fun onInteractionCheckDeletedFromDetails()
        fun onDoubleTreatmentDetails(interaction: DuplicateTreatment)
        fun onSeverity2Details(interaction: Interaction)
        fun onSeverity1Details(interaction: Interaction)
    }
}

/*
 * Drives the drug interaction check screen: it observes the view model's LiveData streams and
 * turns each value into a dialog, a child fragment or an activity launch. Child fragments (history
 * list, drug search, terms, details) report back through the four callback interfaces, and those
 * calls go back to the view model or into child fragment transactions. Whether the layout has a
 * left pane decides two-pane or single-pane mode, which in turn decides the containers, the
 * animation and whether details open in place. Views are read through a per-view cache that is
 * emptied when the view is destroyed. onViewCreated must create the view model before observers,
 * initialization and the first history transaction run.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DuplicateTreatment
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.Interaction
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.ExistingCheckModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionCheckState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionCheckViewModel2
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAnimations
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideLeftAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.util.HashMap

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Child fragments live in childFragmentManager and call back into this fragment through the
 * implemented Callback interfaces.
 */
class InteractionCheckFragment :
    BaseFragment(R.layout.check_fragment), TermsAndConditionsFragment.Callback,
    InteractionHistoryFragment.Callback,
    DrugSearchFragment.Callback,
    InteractionDetailsFragment.Callback {

    /**
     * Assigned in onViewCreated, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: InteractionCheckViewModel2

    /**
     * Must be injected before onViewCreated, where it is passed to ViewModelProviders.
     */
    @Inject
    lateinit var modelFactory: ViewModelProvider.Factory

    /**
     * lazy keeps the first result for the life of this fragment instance. A layout without
     * uiInteractionLeftPane gives false, and that value stays even if the view is recreated.
     */
    private val twoPaneCheck: Boolean by lazy {
        findCachedView(R.id.uiInteractionLeftPane) as FrameLayout? != null
    }

    private val isTwoPane: Boolean
        get() = twoPaneCheck

    /**
     * Re-evaluated on each read, but it depends only on the lazily fixed pane check.
     */
    private val fragmentTransition: FragmentAnimations
        get() = when {
            isTwoPane -> SlideLeftAnimator.INSTANCE
            else -> SlideUpAnimator.INSTANCE
        }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Handles one-off states from checkState. For EntryLoaded, a null dbId is passed on as
     * Long.MIN_VALUE so the history highlight is still called, and then the details open.
     */
    private fun handleViewEvent(state: InteractionCheckState) {
        when (state) {
            is InteractionCheckState.EntryLoaded -> state.entry.dbId.also {
                onEntryUpdated(it ?: Long.MIN_VALUE)
                openInteractionDetails(state.entry)
            }
            is InteractionCheckState.ItemsReturned -> showWarningDialog(state.message)
            is InteractionCheckState.ConfirmItems -> showConfirmItemsDialog(state.items)
        }
    }

    /**
     * Start as empty disposables, so the first dispose() calls are no-ops.
     */
    private var maxItemsDialogDisposable: Disposable = Disposables.empty()
    private var itemsDialogDisposable: Disposable = Disposables.empty()

    /**
     * Disposes the handle of any earlier confirm dialog before a new one replaces it. Confirming
     * creates a check from the items, with null treated as an empty list. Cancelling tells the
     * view model to abort. context!! throws if the fragment is detached.
     */
    private fun showConfirmItemsDialog(items: List<Item>?) {
        itemsDialogDisposable.dispose()
        itemsDialogDisposable = RetryConnectionDialog(context!!, {
            viewModel.createCheck(items ?: emptyList())
        }, {
            viewModel.cancelCheckCreation()
        }).showConnectionRetry()
    }

    private fun showDrugSearch() {
        // The tag lookup keeps repeated onNewInteractionCheck calls from stacking a second search
        // dialog.
        val existingFragment = childFragmentManager.findFragmentByTag(DrugSearchFragment::class.java.name)
        if (existingFragment !is DrugSearchFragment) {
            DrugSearchFragment.create(
                SearchScreen.Interaction
            ).show(
                childFragmentManager, DrugSearchFragment::class.java.name
            )
        }
    }

    private fun showInteractionHistory() {
        // Single-pane puts the history list in the checkDetailsFragment container and two-pane
        // puts it in the left pane. Both casts are non-null, so a missing container throws.
        val idToReplace = when {
            !isTwoPane -> findCachedView(R.id.checkDetailsFragment) as FrameLayout
            else -> findCachedView(R.id.uiInteractionLeftPane) as FrameLayout
        }.id
        val listReplacer = FragmentReplacer(
            childFragmentManager, InteractionHistoryFragment(), idToReplace, addToBackStack = false
        )

        listReplacer.show(
            fragmentTransition
        )
    }

    /**
     * Mutates and returns the same transaction. Nothing changes when no details fragment carries
     * the tag.
     */
    private fun removeDetailsFragment(transaction: FragmentTransaction): FragmentTransaction {
        val detailsFragment = childFragmentManager.findFragmentByTag(InteractionDetailsFragment::class.java.name)
        return transaction.apply {
            if (detailsFragment is InteractionDetailsFragment) remove(detailsFragment)
        }
    }

    private fun removeTabletDialog(transaction: FragmentTransaction): FragmentTransaction {
        // The tag is the one showRightPaneFragment uses, so this removes whatever right-pane
        // fragment is showing.
        val detailsFragment = childFragmentManager.findFragmentByTag("TABLET_INTERACTION_DIALOG_FRAGMENT_TAG")
        return if (detailsFragment != null) transaction.remove(detailsFragment) else transaction
    }

    /**
     * Gives each of the three panes one third of the main layout width. For example, 1200 px gives
     * 400 each, and 1000 px gives 333 each because integer division drops the remainder.
     */
    private fun updatePaneWidths() {
        if (isTwoPane) {
            val mainLayout = findCachedView(R.id.uiInteractionsMainLayout) as LinearLayout?
            mainLayout?.let { l ->
                if (ViewCompat.isLaidOut(l) && !l.isLayoutRequested) {
                    val parentWidth = (findCachedView(R.id.uiInteractionsMainLayout) as LinearLayout?)?.width ?: 0
                    val childWidth = parentWidth / 3

                    val leftPane = findCachedView(R.id.uiInteractionLeftPane) as FrameLayout?
                    val middleLayout = findCachedView(R.id.uiInteractionMiddlePane) as FrameLayout?
                    val rightLayout = findCachedView(R.id.uiInteractionRightPane) as FrameLayout?
                    leftPane?.let { ViewUtils.setWidth(it, childWidth) }
                    middleLayout?.let { ViewUtils.setWidth(it, childWidth) }
                    rightLayout?.let { ViewUtils.setWidth(it, childWidth) }
                } else {
                    l.addOnLayoutChangeListener(
                        object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // Removing itself first makes the listener one-shot; otherwise it
                                // would run again on every later layout change of the main layout.
                                v.removeOnLayoutChangeListener(this)
                                val parentWidth2 =
                                    (findCachedView(R.id.uiInteractionsMainLayout) as LinearLayout?)?.width
                                        ?: 0
                                val childWidth2 = parentWidth2 / 3

                                val leftPane2 = findCachedView(R.id.uiInteractionLeftPane) as FrameLayout?
                                val middleLayout2 = findCachedView(R.id.uiInteractionMiddlePane) as FrameLayout?
                                val rightLayout2 = findCachedView(R.id.uiInteractionRightPane) as FrameLayout?
                                leftPane2?.let { ViewUtils.setWidth(it, childWidth2) }
                                middleLayout2?.let { ViewUtils.setWidth(it, childWidth2) }
                                rightLayout2?.let { ViewUtils.setWidth(it, childWidth2) }
                            }
                        }
                    )
                }
            }
        }
    }

    private fun showTermsAndConditions(message: String?) {
        val existing = childFragmentManager.findFragmentByTag(TermsAndConditionsFragment::class.java.name)
        // Skips showing the terms when a terms fragment is already attached, so repeated false
        // emissions don't stack copies.
        if (existing !is TermsAndConditionsFragment) {
            (TermsAndConditionsFragment.newInstance(
                    false, message
                )).showIn(childFragmentManager)
        }
    }

    override fun getAppNavigation(): AppNavigation = AppNavigation.INTERACTIONS

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned across view
        // recreations and configuration changes.
        viewModel = ViewModelProviders.of(this, modelFactory)
            .get(InteractionCheckViewModel2::class.java)
        // first is whether the terms are accepted and second is the optional message handed to the
        // terms fragment.
        viewModel.termsAcceptance().observe(viewLifecycleOwner, Observer<Pair<Boolean, String?>> {
            if (!it.first) {
                showTermsAndConditions(it.second)
            } else {
                (findCachedView(R.id.termsConditionsOverlay) as FrameLayout).visibility = View.GONE
            }
        })
        viewModel.termsOverlayVisible().observe(viewLifecycleOwner, Observer<Boolean> {
            (findCachedView(R.id.termsConditionsOverlay) as FrameLayout?).setVisible(it)
        })

        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and never
        // touch the cleared view cache.
        viewModel.checkState().observe(viewLifecycleOwner, Observer<InteractionCheckState> {
            handleViewEvent(it)
        })

        // Opens details before updating the highlight, the reverse of the EntryLoaded order in
        // handleViewEvent.
        viewModel.selectedEntry().observe(viewLifecycleOwner, Observer<InteractionEntry> {
            openInteractionDetails(it)
            onEntryUpdated(it.dbId ?: Long.MIN_VALUE)
        })

        (findCachedView(R.id.termsConditionsOverlay) as FrameLayout).setOnClickListener {
            viewModel.onTermsOverlayClicked()
        }

        viewModel.initialize()

        // The history list is placed before the pane widths are set, and both depend on isTwoPane.
        showInteractionHistory()

        updatePaneWidths()

        setHasOptionsMenu(true)
    }

    private var viewCache: HashMap<Int, View?>? = null

    // Looks up views by id and caches them until the view is destroyed
    override fun findCachedView(id: Int): View? {
        // A cache miss falls back to findViewById and stores only non-null results, creating the
        // map on first store. It returns null once the view is gone.
        return viewCache?.get(id) ?: view?.findViewById<View>(id)?.also {
            (viewCache ?: HashMap<Int, View?>().also { viewCache = it })[id] = it
        }
    }

    override fun onDestroyView() {
        // The confirm dialog handle is disposed before the view goes away. The cache is cleared
        // after super, so a recreated view never gets stale entries.
        itemsDialogDisposable.dispose()
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDoubleTreatmentDetails(interaction: DuplicateTreatment) {
        showRightPaneFragment(DoubleTherapyDetailsFragment.newInstance(interaction, true))
    }

    /**
     * Does nothing in single-pane mode. Long.MIN_VALUE reaches here for entries without an id.
     */
    override fun onEntryUpdated(entryId: Long) {
        if (isTwoPane) {
            val fragment = childFragmentManager.findFragmentByTag(InteractionHistoryFragment::class.java.name)
            if (fragment is InteractionHistoryFragment) {
                fragment.selectInteraction(entryId)
            }
        }
    }

    override fun onExistingInteractionCheckSelected(model: ExistingCheckModel) {
        viewModel.selectEntry(model.entry)
    }

    /**
     * Only in two-pane mode, removes the right-pane fragment and the details fragment in one
     * commit, then reopens the given entry if one was passed. From the details screen, null is
     * passed, so the panes are only cleared.
     */
    override fun onInteractionCheckDeleted(model: ExistingCheckModel?) {
        if (isTwoPane) {
            childFragmentManager.beginTransaction().let {
                removeTabletDialog(it)
                removeDetailsFragment(it)
                it.commit()
                model?.let { openInteractionDetails(it.entry) }
            }
        }
    }

    override fun onInteractionCheckDeletedFromDetails() {
        onInteractionCheckDeleted(null)
    }

    override fun onItemsReturned(items: List<Item>) {
        // Drug names are logged as null for items without a drug.
        AppLog.d(this, "Creating new check for following items: ${items.map {
            it.drug?.name
        }}")
        viewModel.createCheck(items)
    }

    override fun onNewInteractionCheck() {
        showDrugSearch()
    }

    override fun onSeverity1Details(interaction: Interaction) {
        showRightPaneFragment(Severity1DetailsFragment.newInstance(interaction, true))
    }

    override fun onSeverity2Details(interaction: Interaction) {
        showRightPaneFragment(Severity2DetailsFragment.newInstance(interaction, true))
    }

    override fun onTermsAndConditionsAccepted() {
        viewModel.acceptTerms()
    }

    /**
     * Single-pane starts InteractionDetailsActivity, and two-pane replaces the middle pane. Both
     * paths need non-null dbId (and name for the activity), and !! throws otherwise.
     */
    private fun openInteractionDetails(interaction: InteractionEntry) {
        if (!isTwoPane) {
            InteractionDetailsActivity.start(context!!, interaction.dbId!!, interaction.name!!)
        } else {
            val containerId = (findCachedView(R.id.uiInteractionMiddlePane) as FrameLayout).id
            val replacer = FragmentReplacer(
                childFragmentManager, InteractionDetailsFragment.newInstance(interaction.dbId!!),
                containerId, addToBackStack = false
            )
            // Adds removal of the right-pane fragment to the same transaction, so stale severity
            // or double-therapy details don't stay beside new details.
            replacer.withTransform { removeTabletDialog(it) } // remove other dialog

            replacer.show(fragmentTransition)
        }
    }

    private fun showWarningDialog(message: String?) {
        // A null message falls back to the default max-items text.
        val warningDialog = DialogUtils.DialogFactory(requireActivity()).run {
            setMessage(message ?: getString(R.string.wwc_max_items_dialog_msg))
            setPositiveButton(R.string.ok_label, null)
            show()
        }
        dialogHelper.register(warningDialog)

        // Disposing the old handle runs its fromAction, which dismisses the previous warning
        // dialog, so only the newest one stays open.
        maxItemsDialogDisposable.dispose()
        maxItemsDialogDisposable = Disposables.fromAction { warningDialog.dismiss() }
    }

    private fun showRightPaneFragment(fragment: Fragment) {
        // Right-pane fragments all share the tag that removeTabletDialog and
        // openInteractionDetails look up to remove them.
        val replacer = FragmentReplacer(
            childFragmentManager, fragment,
            (findCachedView(R.id.uiInteractionRightPane) as FrameLayout).id,
            "TABLET_INTERACTION_DIALOG_FRAGMENT_TAG",
            false
        )
        replacer.show(fragmentTransition)
    }
}

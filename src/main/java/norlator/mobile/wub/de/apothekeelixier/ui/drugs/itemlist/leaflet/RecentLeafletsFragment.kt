/*
 * Shows the recent leaflets inside the leaflet screen and reports row picks and deletions to
 * whichever parent, target or activity implements its Callback. createViewModel builds a
 * RecentLeafletsViewModel, wires its displayed, deleted and search-request streams, and keeps the
 * instance in viewModel for later clicks. onViewCreated sets up the empty view, the search buttons
 * and the toolbar. Each loaded item list switches the constraints between the empty and filled
 * layouts with an animated transition. Search goes through bindActions with a search-dialog action
 * and a terms-gated action, in the same way as LeafletListFragment.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setupToolbar
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.ConstraintsVariants
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugListConstraints
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.BaseDrugListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyView
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class RecentLeafletsFragment : BaseDrugListFragment(), TermsAndConditionsFragment.Callback {

    /**
     * LeafletListFragment implements this interface. findCallback picks the receiver.
     */
    interface Callback {
        fun onLeafletItemSelected(item: Item)
        fun onLeafletItemsDeleted(items: List<Item>)
    }

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var leafletTermsAndConditionsScreen: LeafletTermsPresenter

    /**
     * Assigned only in createViewModel, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: RecentLeafletsViewModel

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)

        view.findViewById<WubEmptyView>(R.id.uiMyDrugsEmpty).apply {
            imageDrawble = R.drawable.ic_list_leaflet

            // The empty-list text depends on whether the device is a phone or a tablet.
            val messageId = if (deviceType.isPhone()) {
                R.string.empty_leaflet_list_text_phone
            } else {
                R.string.empty_leaflet_list_text_tablet
            }
            textId = messageId
        }

        val invisibleButtonTextView: AppCompatTextView = view.findViewById(R.id.invisbutton)
        val buttonNavigationTextView: AppCompatTextView = view.findViewById(R.id.button_background)
        val buttonNavigationTextView2: AppCompatTextView = view.findViewById(R.id.button)

        // Both of these views get the search label. invisbutton gets no click listener, and
        // button_background gets a listener and styling but no text.
        arrayOf(buttonNavigationTextView2, invisibleButtonTextView).forEach { it.setText(R.string.action_search) }

        buttonNavigationTextView.setOnClickListener { bindSearchActions() }
        buttonNavigationTextView2.setOnClickListener { bindSearchActions() }

        view.findViewById<Toolbar>(R.id.toolbar).setupToolbar(false)

        // Only button_background is styled by the themer.
        themer.styleButton(buttonNavigationTextView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemsLoaded(items: List<DrugListItem>) {
        super.onItemsLoaded(items)

        // Runs after the base class has handled the items. An empty list applies the empty-layout
        // constraints.
        updateLayoutForEmpty(items.isEmpty())
    }

    override fun createViewModel(): DrugListViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(RecentLeafletsViewModel::class.java).apply {
            bindLifecycle(viewLifecycleOwner, false)

            // viewModel here is the fragment's field, which the also block below fills with this
            // same instance.
            displayedItems().observe(viewLifecycleOwner, Observer { viewModel.setDisplayedItems(it) })

            deletedItems().observe(viewLifecycleOwner, Observer {
                // Deleted rows are unwrapped to their Item before they are reported. With no
                // callback found, the report is dropped.
                findCallback()?.onLeafletItemsDeleted(it.map { it.item })
            })

            searchRequests().observe(viewLifecycleOwner, Observer<Any?> {
                // Every search request binds the search dialog and an empty second action, with no
                // terms step, unlike bindSearchActions.
                bindActions({ showSearchDialog() }, {})
            })
        }.also { viewModel = it }
    }

    override fun onTermsAndConditionsAccepted() {
        viewModel.onTermsAccepted()
    }

    override fun onDisplayedItemsChanged(items: List<DrugListItem>) {
        super.onDisplayedItemsChanged(items)

        // Only a non-empty list reports a selection, and it is always the first row. Example:
        // displayed [A, B] reports A to the host.
        if (items.isNotEmpty()) {
            findCallback().also { callback ->
                callback?.onLeafletItemSelected(items.first().item)
            }
        }
    }

    private fun updateLayoutForEmpty(empty: Boolean) {
        val ctx = requireActivity()

        DrugListConstraints(ctx, empty, ConstraintsVariants(deviceType.isTablet()))
            .also {
                // The transition must begin before applyTo so that the constraint change animates.
                // Both calls look up the same uiDrugListRoot.
                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.uiDrugListRoot))
            }
            .applyTo(requireView().findViewById<ConstraintLayout>(R.id.uiDrugListRoot))
    }

    private fun runAfterTermsAccepted(block: () -> Unit) {
        // When the terms presenter calls back, the actions are bound again with block as the
        // second action.
        leafletTermsAndConditionsScreen.show(this) {
            viewModel.bindActions(
                { showSearchDialog() },
                { block() }
            )
        }
    }

    private fun bindSearchActions() {
        // The second action shows the terms screen and then binds again with a no-op follow-up.
        viewModel.bindActions(
            { showSearchDialog() },
            { runAfterTermsAccepted { EMPTY_ACTION() } }
        )
    }

    private fun showSearchDialog() {
        DrugSearchFragment.create(SearchScreen.Leaflet).run {
            setTargetFragment(this@RecentLeafletsFragment, 0)
            show(this@RecentLeafletsFragment.fragmentManager!!, DrugSearchFragment::class.java.name)
        }
    }

    private fun findCallback(): Callback? {
        // The lookup order is parent, then target, then activity, and the first match wins; it
        // returns null if none implements Callback.
        return (parentFragment as? Callback) ?: (targetFragment as? Callback) ?: (activity as? Callback)
    }

    companion object {
        /**
         * This shared no-op is used as the follow-up after the terms are accepted.
         */
        private val EMPTY_ACTION: () -> Unit = {}
    }
}

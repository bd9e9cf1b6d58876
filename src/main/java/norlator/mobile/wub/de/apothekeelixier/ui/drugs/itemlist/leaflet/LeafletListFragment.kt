/*
 * Runs the leaflet screen as a list with a details pane: it creates a RecentLeafletsFragment as
 * the list and shows each picked item through showItemDetails as an ItemDetailsView.Leaflet. Items
 * arrive through the list's Callback, through onItemsReturned and through the
 * LeafletRootViewModel's selected and returned item streams. selectedItemId holds the item shown
 * in the details pane, so that a repeated pick or a deletion can be matched against it. The search
 * menu entry calls the view model's bindActions with two actions: one opens the search dialog and
 * the other goes through the terms screen.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.ItemDetailsView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugItemListBaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LeafletListFragment : DrugItemListBaseFragment(R.layout.leaflet_fragment, false), DrugSearchFragment.Callback, RecentLeafletsFragment.Callback, TermsAndConditionsFragment.Callback {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var leafletTermsAndConditionsScreen: LeafletTermsPresenter

    private lateinit var viewModel: LeafletRootViewModel
    /**
     * -1 means that no item is shown in the details pane; deletion of the shown item resets the
     * field to -1.
     */
    private var selectedItemId: Long = -1

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LeafletRootViewModel::class.java).apply {
            // Inside apply, `this` is the view model, so the view model is added as an observer of
            // this fragment's lifecycle.
            lifecycle.addObserver(this)

            // Observing with viewLifecycleOwner detaches these observers when the view is
            // destroyed.
            selectedItems().observe(viewLifecycleOwner, Observer { selectItem(it) })

            returnedItems().observe(viewLifecycleOwner, Observer {
                // The stream carries a single item, so it is wrapped in a list to reuse
                // onItemsReturned.
                onItemsReturned(listOf(it))
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getAppNavigation() = AppNavigation.LEAFLET

    override fun createListFragment(): RecentLeafletsFragment {
        return RecentLeafletsFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.leaflet, menu)
    }

    /**
     * Only the first item is used, and first() throws NoSuchElementException on an empty list. The
     * item is shown and then written back to the view model.
     */
    override fun onItemsReturned(items: List<Item>) = items.first().let { returnedItem ->
        showItemDetails(ItemDetailsView.Leaflet(returnedItem))
        viewModel.setReturnedItem(returnedItem)
    }

    override fun onLeafletItemSelected(item: Item) {
        // Without a details pane, the list enters multi-select mode and the details are still
        // shown. With a pane, a pick of the item already shown is ignored. Example: showing id 5,
        // tapping 5 does nothing; tapping 7 sets selectedItemId to 7 and shows it.
        if (hasDetailsContainer().not()) {
            getListFragment()?.enterMultiSelectMode()
        } else if (selectedItemId == item._id) {
            return
        }
        // Throws if the item has no _id.
        selectedItemId = item._id!!
        showItemDetails(ItemDetailsView.Leaflet(item))
    }

    override fun onLeafletItemsDeleted(items: List<Item>) {
        // This runs only on layouts with a details pane. Example: showing id 7, deleting [3, 7]
        // clears the pane and resets the id to -1, while deleting [3] changes nothing.
        if (hasDetailsContainer()) {
            if (items.find { it._id == selectedItemId } != null) {
                selectedItemId = -1
                showEmptyDetails()
            }
        }
    }

    override fun onTermsAndConditionsAccepted() {
        viewModel.onTermsAccepted()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.leafletSearch -> {
            // Returning true marks the search entry as handled; every other item goes to the
            // superclass.
            bindSearchActions()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(R.id.leafletSearch)?.run {
            // The search entry is visible only on phones.
            isVisible = deviceType.isPhone()
        }
    }

    private fun bindSearchActions() {
        // Which of the two actions runs is decided by the view model. The second one shows the
        // terms screen with an empty follow-up.
        viewModel.bindActions(
            { showSearchDialog() },
            { runAfterTermsAccepted { } }
        )
    }

    private fun selectItem(item: Item) {
        // Only with a details pane does the list switch to delete mode and highlight the row whose
        // id matches.
        if (hasDetailsContainer()) {
            selectedItemId = item._id!!

            getListFragment()?.run {
                enterDeleteMode()
                selectItemById(selectedItemId)
            }
        }
    }

    private fun showSearchDialog() {
        DrugSearchFragment.create(SearchScreen.Leaflet).run {
            // Setting the target lets the dialog reach this fragment as its target;
            // fragmentManager!! throws if the fragment is detached.
            setTargetFragment(this@LeafletListFragment, 0)
            show(this@LeafletListFragment.fragmentManager!!, DrugSearchFragment::class.java.name)
        }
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
}

/*
 * Shows the user's saved medicines and connects a DrawerItemModel's live data to list selection,
 * the details pane, sharing and the options menu. onViewCreated gets the view model, refreshes it
 * and subscribes to its events, and only then assigns viewModel, which menu and list callbacks
 * later read. Callbacks from the list, the search dialog and the base list keep selectedItemId
 * matched to the shown details, but only when hasDetailsContainer() is true. Changes in list
 * emptiness rebuild the options menu, so MyDrugsMenu can decide again which entries to enable.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DebugActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.ItemDetailsView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.BaseDrugListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugItemListBaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MyDrugsListFragment : DrugItemListBaseFragment(), BaseDrugListFragment.Callback,
    DrugSearchFragment.Callback, MyDrugsFragment.Callback {

    /**
     * Set at the end of onViewCreated; because it is lateinit, reading it before then throws.
     */
    lateinit var viewModel: DrawerItemModel

    @Inject
    lateinit var appPreferences: AppPreferences
    @Inject
    lateinit var myDrugsMenu: MyDrugsMenu

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun getAppNavigation(): AppNavigation = AppNavigation.MY_MEDICINES

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment through the injected factory, so the provider returns the same
        // instance while the fragment lives.
        val vm = ViewModelProviders.of(this, viewModelFactory)[DrawerItemModel::class.java]
        vm.refresh()

        // Observers bound to viewLifecycleOwner are dropped with the view, so a recreated view
        // does not stack duplicate subscriptions.
        vm.selectedItem.observe(viewLifecycleOwner, Observer { selectItem(it) })

        vm.deleteModeEvent.observe(viewLifecycleOwner, Observer {
            getListFragment()?.enterDeleteMode()
        })

        vm.shareIntent.observe(viewLifecycleOwner, Observer {
            startActivity(Intent.createChooser(it, resources.getText(R.string.send_to)))
        })

        vm.shareFailed.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.failed_share_drugs, Toast.LENGTH_SHORT).show()
        })

        // Emptiness only affects the menu; invalidating it makes onPrepareOptionsMenu run again
        // with the new value.
        vm.isListEmpty.observe(viewLifecycleOwner, Observer {
            activity?.invalidateOptionsMenu()
        })

        viewModel = vm

        setHasOptionsMenu(true)
    }

    override fun createListFragment(): MyDrugsFragment =
        MyDrugsFragment()

    override fun itemAlreadyInFavorites(item: Item) {
        if (hasDetailsContainer()) {
            // The !! throws if the item has no id.
            selectedItemId = item._id!!
            getListFragment()?.selectItemById(selectedItemId)
        }
    }

    private fun selectItem(item: Item) {
        if (hasDetailsContainer()) {
            // An item without an id maps to -1, the same value as "nothing selected", and then the
            // list enters multi-select mode instead of highlighting a row.
            selectedItemId = item._id ?: -1L
            if (selectedItemId == -1L) getListFragment()?.enterMultiSelectMode()
        }
        showItemDetails(ItemDetailsView.MyDrugs(item))
    }

    /**
     * -1 means no selection. It is only changed when a details container exists.
     */
    private var selectedItemId: Long = -1

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.my_drugs, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAddMedicinePressed() {
        // The tag lookup stops a second search dialog from opening while one is already present,
        // and the dialog gets this fragment as its target.
        val searchFragment = fragmentManager!!.findFragmentByTag(
            DrugSearchFragment::class.java.name
        )
        if (searchFragment == null) {
            val searchFragmentInstance =
                DrugSearchFragment.create(SearchScreen.MyDrugs).apply {
                    setTargetFragment(this@MyDrugsListFragment, 0)
                }
            searchFragmentInstance.show(fragmentManager!!, DrugSearchFragment::class.java.name)
        }
    }

    override fun onAddedToFavorites(item: Item) {
        if (hasDetailsContainer()) {
            selectedItemId = item._id!!
            getListFragment()?.apply {
                enterDeleteMode()
                selectItemById(selectedItemId)
            }
        }
        // The dialog opens only in the two-pane layout, for an item that carries a drug, when
        // ratingUseCase reports PromptState.
        if (hasDetailsContainer() && item.drug != null && ratingUseCase.dialogResult == RatingManager.DialogResult.PromptState) {
            ErrorDialogs.show(fragmentManager!!)
        }
    }

    override fun onItemSelected(item: Item) {
        if (hasDetailsContainer()) {
            // Tapping the item that is already shown does nothing. For example, a stored id of 7
            // and a tapped id of 7 return early. An item with a null id always goes on to
            // selectItem.
            val selectedItemId = this.selectedItemId
            val id = item._id
            if (id != null && selectedItemId == id) return
        } else {
            // In single-pane layout every tap switches the list to multi-select mode before the
            // details are shown.
            getListFragment()?.enterMultiSelectMode()
        }
        selectItem(item)
    }

    override fun onItemsDeleted(items: List<Item>) {
        // The details are cleared only if the deleted batch holds the item shown now.
        if (hasDetailsContainer() && items.any { item -> item._id == selectedItemId }) {
            showEmptyDetails()
        }
    }

    override fun onItemsReturned(items: List<Item>) {
        // Only the first item is returned; first() throws on an empty list.
        val item = items.first()
        viewModel.returnItem(item)
    }

    override fun onListAdapterRefreshed() {
        viewModel.refresh()
    }

    override fun onRemovedFromFavorites(item: Item) {
        if (hasDetailsContainer()) {
            selectedItemId = -1L
            getListFragment()?.enterDeleteMode()
            showEmptyDetails()
        }
    }

    /**
     * Each handled id consumes the event by returning true; any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.debug_option -> {
                DebugActivity.start(context!!)
                true
            }
            R.id.menu_legal_terms -> {
                // The legal text comes from preferences under "common.legalnotice" and falls back
                // to the bundled string when absent. It is shown in the child fragment manager.
                TermsAndConditionsFragment.newInstance(
                    true, appPreferences.getString("common.legalnotice") ?: getString(R.string.my_drugs_legal_notice)
                ).apply {
                    this.show(
                        this@MyDrugsListFragment.childFragmentManager,
                        TermsAndConditionsFragment::class.java.name
                    )
                }
                true
            }
            R.id.share_pdf -> {
                viewModel.sharePdf()
                true
            }
            R.id.share_plain_text -> {
                viewModel.sharePlainText()
                true
            }
            R.id.myDrugsAdd -> {
                onAddMedicinePressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Before the view model has emitted, the value is null and counts as empty, so the menu is
        // prepared with false.
        val isEmpty = viewModel.isListEmpty.value ?: true
        myDrugsMenu.onPrepareMenu(menu, !isEmpty)
    }

}

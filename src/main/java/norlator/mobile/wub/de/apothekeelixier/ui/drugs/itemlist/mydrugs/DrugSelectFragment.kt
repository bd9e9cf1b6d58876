/*
 * Shows a drug list in which the user picks items, set up by a SearchScreen passed in the
 * arguments, and hands the chosen items to a Callback. The SearchScreen flags decide between
 * single and multiple choice, filtering, free-text search and whether the bottom button shows. In
 * single-choice mode the first non-empty displayed list is delivered and the fragment closes. In
 * multi-choice mode the bottom button reads the selection from the view model, delivers it and
 * closes. createViewModel stores the view model in a field that navigateBack needs later, and each
 * load re-applies the layout constraints.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setupToolbar
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import com.balysv.materialmenu.MaterialMenuDrawable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.FreeTextOption
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.ConstraintsVariants
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugListConstraints
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.BaseDrugListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyView
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugSelectFragment: BaseDrugListFragment(false, false) {

    /**
     * The key must match the one written in newInstance, or the getters below cannot find the
     * screen.
     */
    private val searchScreen by argument<SearchScreen>("DrugSelectFragment::searchScreen")

    /**
     * An arrow-shaped navigation icon tinted with widget_primary.
     */
    private fun createNavigationIcon() = MaterialMenuDrawable(activity, ContextCompat.getColor(requireContext(), R.color.widget_primary), MaterialMenuDrawable.Stroke.THIN).apply { setIconState(MaterialMenuDrawable.IconState.ARROW) }

    /**
     * Each getter reads searchScreen on every access, so none of them can be used before the
     * arguments are set.
     */
    private val singleChoice get() = searchScreen.listReturnItemsImmediately
    private val buttonText get() = searchScreen.listBottomButtonText
    private val checkable get() = searchScreen.listMultiSelect
    private val filtered get() = searchScreen.photoOptionEnabled
    private val isTextSearch get() = searchScreen.freeTextOption != FreeTextOption.Disabled
    private val bottomButtonVisible get() = searchScreen.listBottomButtonVisible

    /**
     * Gets the chosen items. It is looked up through findCallback3 each time items are delivered.
     */
    interface Callback {
        fun onItemsSelected(items: List<Item>)
    }

    companion object {
        fun newInstance(searchScreen: SearchScreen) = DrugSelectFragment().apply {
            withArguments(
                    "DrugSelectFragment::searchScreen" to searchScreen
            )
        }
    }

    // Parent fragment first, then target fragment, then the hosting activity.
    private fun findCallback3() =
            (parentFragment as? Callback)
                    ?: (targetFragment as? Callback)
                    ?: (activity as? Callback)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same text goes on both the visible button and invisbutton.
        arrayOf(requireView().findViewById<AppCompatTextView>(R.id.button), requireView().findViewById<AppCompatTextView>(R.id.invisbutton)).forEach { it.setText(buttonText) }
        // Tapping the bottom button's background commits the selection and closes.
        requireView().findViewById<AppCompatTextView>(R.id.button_background).setOnClickListener {
            navigateBack()
        }
        setupToolbar()

        requireView().findViewById<WubEmptyView>(R.id.uiMyDrugsEmpty).textId = R.string.empty_drug_select_list_text
        themer.styleButton(requireView().findViewById<AppCompatTextView>(R.id.button_background))
        themer.tintToolbars(requireView().findViewById<Toolbar>(R.id.toolbar))
    }

    private fun navigateBack() {
        if (!singleChoice) {
            // A null selection becomes an empty list, so the callback is skipped. In single-choice
            // mode this block is skipped and the button only closes.
            val selected = viewModel.selectedItems.value?.let { list -> list.map { it.item } } ?: listOf()
            if (selected.isNotEmpty()) {
                findCallback3()?.onItemsSelected(selected)
            }
        }

        closeSelf()
    }

    private fun closeSelf() {
        // When showsDialog is false, closing does nothing.
        if (showsDialog) {
            dismiss()
        }
    }

    /**
     * Assigned in createViewModel. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MyDrugsViewModel


    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun createViewModel(): DrugListViewModel =
        ViewModelProviders.of(this, viewModelFactory)
            .get(MyDrugsViewModel::class.java)
            .also {
                viewModel = it
                // viewLifecycleOwner requires the view to exist, so this must run after the view
                // is created.
                it.initialize(viewLifecycleOwner, checkable, filtered, isTextSearch)
                it.bindSearchScreen(searchScreen)
            }

    override fun onItemsLoaded(items: List<DrugListItem>) {
        super.onItemsLoaded(items)
        // An empty result switches to the empty-list layout, which also hides the bottom buttons.
        adjustConstraintsSelectView4(items.isEmpty())
    }

    override fun onDisplayedItemsChanged(items: List<DrugListItem>) {
        super.onDisplayedItemsChanged(items)
        // Any non-empty list ends the screen here. For example, if the displayed list shrinks to
        // two items, both are delivered and the fragment dismisses.
        if (singleChoice && items.isNotEmpty()) {
            findCallback3()?.onItemsSelected(items.map { it.item })
            closeSelf()
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(createNavigationIcon())
            setNavigationOnClickListener { closeSelf() }
            // This calls the Toolbar extension setupToolbar, not this fragment's private method.
            // The toolbar setup depends on showsDialog.
            this.setupToolbar(showsDialog)
        }
    }

    private fun adjustConstraintsSelectView4(noItems: Boolean) {
        val set = DrugListConstraints(requireActivity(),
                noItems,
                ConstraintsVariants(
                        hasBottomButtons = bottomButtonVisible && !noItems,
                        hasToolbar = showsDialog,
                        hasBackground = true))
        val constraint = requireView().findViewById<ConstraintLayout>(R.id.uiDrugListRoot)
        // The delayed transition is started before applyTo, so the constraint change is animated.
        TransitionManager.beginDelayedTransition(constraint)
        set.applyTo(constraint)
    }
}

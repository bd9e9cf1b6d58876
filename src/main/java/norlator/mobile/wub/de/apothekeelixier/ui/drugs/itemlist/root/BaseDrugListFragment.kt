/*
 * Shows a list of DrugListItem rows in a RecyclerView and passes taps, swipes and mode changes to
 * a view model that each subclass supplies. onViewCreated creates that view model and observes its
 * mode, items and displayedItems streams for the view's lifetime. Each update refreshes the
 * adapter, and each full adapter refresh is reported to the first Callback found on the parent
 * fragment, target fragment or activity. Rows are bound by an inner view holder that reads
 * selectionMode to choose which selection controls, checks and swipe lock to show. The public
 * commands forward to the view model, so they need onViewCreated to have run first.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.SelectionState
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.OutOfDistributionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.HeadingExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.ThumbnailTransformation
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_drug_list.*
import kotlinx.android.synthetic.main.li_item.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * swipeToDelete allows swiping a row open except in DELETE mode, and showReminderIcon gates the
 * reminder icon on every row.
 */
abstract class BaseDrugListFragment(
        private val swipeToDelete: Boolean = true,
        private val showReminderIcon: Boolean = true) : FullscreenDialogFragment(R.layout.fragment_drug_list) {

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator
    @Inject
    lateinit var titleExtractor: ItemTitleProvider
    @Inject
    lateinit var headingExtractor: HeadingExtractor
    @Inject
    lateinit var subtitleExtractor: DrugSubtitleExtractor
    @Inject
    lateinit var outOfDistributionScreen: OutOfDistributionDialog

    /**
     * Stays null until the view model first emits a mode. While it is null, none of the mode
     * checks in bind match, so the selector, delete check and chevron stay hidden.
     */
    var selectionMode: DrugListViewModel.DrugListMode? = null
        private set
    /**
     * Assigned in onViewCreated; calling any forwarding method or handling a tap before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: DrugListViewModel

    /**
     * Built lazily once per fragment instance, so the same adapter and its items are kept when the
     * view is recreated and reattached to the new recycler_view.
     */
    val adapter: TypedViewHolderAdapter<DrugListItem> by lazy {
        TypedViewHolderAdapter.Builder<DrugListItem>().run {
            setItemIdExtractor(ItemIdExtractor())
            addBinding(DrugItemViewHolderFactory(R.layout.li_item, DrugListItem::class.java, this@BaseDrugListFragment))
            build()
        }
    }

    /**
     * With openOnlyOne set, opening one row's swipe layout closes any other open row; rows are
     * keyed by item uuid in bind.
     */
    private val swipeRevealHelper = ViewBinderHelper().apply { setOpenOnlyOne(true) }
    /**
     * Starts already disposed so the first dispose call, in handleItemSelection or onDestroyView,
     * has nothing to cancel.
     */
    private var disposable: Disposable = Disposables.disposed()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = createViewModel().apply {
            mode.observe(viewLifecycleOwner, Observer(::onSelectionModeChanged))
            items.observe(viewLifecycleOwner, Observer(::onItemsLoaded))
            displayedItems.observe(viewLifecycleOwner, Observer(::onDisplayedItemsChanged))
        }
        recycler_view.adapter = adapter
        recycler_view.itemAnimator = itemAnimator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate rather than onViewCreated so the long-lived adapter gets one
        // observer, not an extra one each time the view is rebuilt. Only onChanged is overridden,
        // so only whole-list refreshes such as notifyDataSetChanged are reported.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = findCallback()?.onListAdapterRefreshed() ?: Unit
        })
    }

    /**
     * Tries the parent fragment, then the target fragment, then the activity; returns null if none
     * implements Callback.
     */
    private fun findCallback(): Callback? {
        return (parentFragment as? Callback)
                ?: (targetFragment as? Callback)
                ?: (activity as? Callback)
    }

    abstract fun createViewModel(): DrugListViewModel

    /**
     * The mode is stored before the refresh so every rebound row reads the new mode.
     */
    open fun onSelectionModeChanged(mode: DrugListViewModel.DrugListMode) {
        selectionMode = mode
        adapter.notifyDataSetChanged()
    }

    /**
     * An empty list hides the recycler and shows uiMyDrugsEmpty; one or more items do the reverse.
     */
    open fun onItemsLoaded(list: List<DrugListItem>) {
        recycler_view.setVisible(list.isNotEmpty())
        adapter.setItems(list)
        uiMyDrugsEmpty.setVisible(list.isEmpty())
    }

    /**
     * The list itself is not used; all rows are rebound so they read the adapter's current items.
     */
    open fun onDisplayedItemsChanged(list: List<DrugListItem>) {
        adapter.notifyDataSetChanged()
    }

    inner class DrugItemViewHolder(factory: DrugItemViewHolderFactory, parent: ViewGroup, layout: Int, container: ViewGroup)
        : ItemViewHolder<Any>(layout, container) {

        override fun bind(dataItem: Any) {
            // The cast throws ClassCastException for any other type; the adapter only registers a
            // binding for DrugListItem.
            val item = dataItem as DrugListItem
            itemView.content.setOnClickListener { handleItemSelection(item) }
            themer.applySelectorBackground(itemView.uiListItemBackground)
            // The safe call skips rows whose layout has no delete_layout.
            itemView.delete_layout?.setOnClickListener(DeleteClickListener(item, this))

            // Keying the swipe state by uuid keeps a row open or closed correctly when its view is
            // recycled for another item.
            swipeRevealHelper.bind(itemView.item_root, item.uuid)
            val heading = headingExtractor.extract(item.item)
            val title = titleExtractor.getItemTitle(item.item)
            val subtitle = subtitleExtractor.getItemSubtitle(item.item)

            itemView.uiItemHeading.text = heading
            itemView.title.text = title
            itemView.subtitle.text = subtitle

            // Any empty string hides its view, so a row with no subtitle shows only heading and
            // title.
            itemView.uiItemHeading.setVisible(heading.isNotEmpty())
            itemView.title.setVisible(title.isNotEmpty())
            itemView.subtitle.setVisible(subtitle.isNotEmpty())

            itemView.reminderIcon.setVisible(showReminderIcon && item.hasReminder)

            // Drugs get a thumbnail only without a PZN, other items only when they have an image
            val shouldShowThumbnail = (item.itemImage != null && item.item.itemType != Item.ItemType.DRUG)
                    || (item.item.itemType == Item.ItemType.DRUG && item.item.drug!!.pzn.isNullOrEmpty())
            // Examples: a drug with null or empty pzn shows the thumbnail; a drug with a pzn does
            // not; any other item shows it only when itemImage is non-null.
            itemView.thumbnail.setVisible(shouldShowThumbnail)
            // The extra margin appears only when no thumbnail takes up that space.
            itemView.freetext_additional_margin?.setVisible(!shouldShowThumbnail)
            if (shouldShowThumbnail) {
                Picasso.get()
                        .load(item.itemImage)
                        .placeholder(R.drawable.pill)
                        .transform(ThumbnailTransformation(itemView.context))
                        .fit()
                        .centerCrop()
                        .into(itemView.thumbnail)
            }

            // Row highlighting is used only in SINGLE_SELECT; the other modes show selection
            // through checkboxes instead.
            itemView.isSelected = selectionMode == DrugListViewModel.DrugListMode.SINGLE_SELECT && item.isSelected
            // The selector is not clickable, so taps reach the content listener and selection goes
            // through handleItemSelection.
            itemView.selector.isClickable = false
            itemView.selector.isEnabled = item.canBeSelected
            itemView.selector.setVisible(selectionMode == DrugListViewModel.DrugListMode.MULTI_SELECT)
            itemView.selector.isChecked = selectionMode == DrugListViewModel.DrugListMode.MULTI_SELECT && item.isSelected

            itemView.delete_edit_mode.isClickable = false
            itemView.delete_edit_mode.isChecked = selectionMode == DrugListViewModel.DrugListMode.DELETE && item.isSelected
            itemView.delete_edit_mode.setVisible(selectionMode == DrugListViewModel.DrugListMode.DELETE)
            itemView.warning.setVisible(item.item.isBlockedFromOrder)

            itemView.chevron.setVisible(selectionMode == DrugListViewModel.DrugListMode.SINGLE_SELECT)
            // Entering DELETE closes any open swipe layout at once, without animation, since
            // swiping is locked in that mode.
            if (selectionMode == DrugListViewModel.DrugListMode.DELETE) {
                itemView.item_root.close(false)
            }
            // Swiping is only possible with swipe-to-delete enabled and outside of delete mode
            itemView.item_root.setLockDrag(
                    !(swipeToDelete && selectionMode != DrugListViewModel.DrugListMode.DELETE)
            )
        }
    }

    /**
     * NotSelectable items ignore taps; Selectable ones toggle directly.
     */
    private fun handleItemSelection(item: DrugListItem) {
        when (item.selectionState) {
            is SelectionState.NotSelectable -> {
            }
            is SelectionState.Selectable -> viewModel.toggleSelection(item)
            is SelectionState.SelectableWithWarning -> {
                // When reason is 1 the tap does nothing. Otherwise any earlier dialog subscription
                // is disposed before a new one is shown, and the lambda passed to show toggles the
                // selection.
                if ((item.selectionState as SelectionState.SelectableWithWarning).reason != 1) {
                    disposable.dispose()
                    disposable = outOfDistributionScreen.show { viewModel.toggleSelection(item) }
                }
            }
        }
    }

    /**
     * Disposes the dialog subscription together with the view it belongs to.
     */
    override fun onDestroyView() {
        disposable.dispose()
        super.onDestroyView()
    }

    /**
     * Implemented by a host that needs to react whenever the list is fully refreshed.
     */
    interface Callback {
        fun onListAdapterRefreshed()
    }

    internal fun deleteSwiped(item: DrugListItem) = viewModel.deleteSwiped(item)

    /**
     * The mode change returns through the mode observer into onSelectionModeChanged, which rebinds
     * every row.
     */
    fun enterMultiSelectMode() {
        viewModel.setMultiSelect()
    }

    fun enterDeleteMode() {
        viewModel.setDeleteMode()
    }

    fun selectItemById(id: Long) {
        viewModel.selectItemById(id)
    }

    fun clearSelection() {
        viewModel.clearSelection()
    }
}

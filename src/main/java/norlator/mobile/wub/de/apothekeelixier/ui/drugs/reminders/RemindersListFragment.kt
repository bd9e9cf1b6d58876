/*
 * Shows a list of medication reminders and lets the user select one, mark several for deletion, or
 * delete one by swiping. State lives in a view model scoped to the activity. The fragment observes
 * its mode, items, selection, delete-confirmation and deleted-items streams and turns them into
 * adapter updates, a confirmation dialog, or calls to a host callback. Row binding reads the
 * fragment's current `mode`, so each mode change rebinds every row. Host events go to whichever of
 * the target fragment, parent fragment or activity implements the matching `Callback` interface.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import norlator.mobile.wub.de.apothekeelixier.commons.DrugRemoveConfirmDialog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugItemTouchCallback
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root.DrugListViewModel.DrugListMode
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyView
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class RemindersListFragment : BaseFragment(R.layout.fragment_reminders_list) {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator

    @Inject
    lateinit var deviceType: DeviceType

    private lateinit var viewModel: RemindersListViewModel
    private var mode: DrugListMode? = null
    /**
     * Keeps each row's swipe state by the item's uuid so rebinding a recycled view restores the
     * right open or closed state; only one row can be swiped open at a time.
     */
    private val swipeStates = ViewBinderHelper().apply { setOpenOnlyOne(true) }

    @Inject
    lateinit var titleExtractor: ItemTitleProvider

    /**
     * Holds the confirmation dialog currently shown. It starts as an empty disposable, so the
     * first `dispose()` call has nothing to cancel.
     */
    private var disposable: Disposable = Disposables.empty()

    /**
     * Lazy, so the adapter is built on first use in `onCreate` and lives as long as the fragment,
     * not its view.
     */
    private val adapter: TypedViewHolderAdapter<DrugListItem> by lazy {
        TypedViewHolderAdapter.Builder<DrugListItem>().apply {
            setDiffCallback(ReminderDiffCallback())
            addBinding(ReminderItemBinder(R.layout.li_reminder, DrugListItem::class.java))
        }.build()
    }

    /**
     * Interfaces a host implements to hear about list events; the fragment finds the host at call
     * time rather than holding a reference.
     */
    interface Callback {
        interface General {
            fun onCreateNewReminderPressed()

            fun onItemSelected(item: Item)

            fun onItemsDeleted(items: List<Item>)
        }

        interface AdapterRefreshed {
            fun onListAdapterRefreshed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `onChanged` is the whole-data-set notification, so `setMode` and `selectFirstItem` reach
        // the host here; range updates go to other observer methods that are not overridden.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                findAdapterRefreshedCallback()?.onListAdapterRefreshed()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so other fragments in the same activity get the same view model
        // instance and state.
        val model = ViewModelProviders.of(activity!!, viewModelFactory)[RemindersListViewModel::class.java]
            .also { viewModel ->
                viewModel.bindLifecycle(viewLifecycleOwner, false)
            }

        model.mode().observe(viewLifecycleOwner, Observer(::setMode))
        model.items().observe(viewLifecycleOwner, Observer(::showReminders))
        model.selectedItems().observe(viewLifecycleOwner, Observer(::selectFirstItem))
        model.deleteConfirmation().observe(viewLifecycleOwner, Observer(::showDeleteDialog))
        model.deletedItems().observe(viewLifecycleOwner) { onItemsDeleted(it) }
        model.addButtonVisibility().observe(viewLifecycleOwner, Observer { enabled ->
            requireView().findViewById<AppCompatTextView>(R.id.uiAddNewReminder).setVisible(enabled)
        })

        // Rows and click handlers use `viewModel`, so it must be set before the list is attached
        // to the adapter below.
        viewModel = model

        requireView().findViewById<RecyclerView>(R.id.uiRemindersList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.uiRemindersList).itemAnimator = itemAnimator
        requireView().findViewById<AppCompatTextView>(R.id.uiAddNewReminder).setOnClickListener {
            onCreateNewReminderPressed()
        }

        requireView().findViewById<WubEmptyView>(R.id.uiRemindersListEmpty).textId
        deviceType.isTablet()
        // Gestures on the list are handled by this callback, which receives both the adapter and
        // the view model.
        val callback: ItemTouchHelper.Callback = DrugItemTouchCallback(adapter, viewModel)
        ItemTouchHelper(callback).attachToRecyclerView(requireView().findViewById(R.id.uiRemindersList))
        themer.tintBackgrounds(requireView().findViewById<AppCompatTextView>(R.id.uiAddNewReminder))
    }

    /**
     * Dismisses any earlier dialog first so two confirmations never stack. The selection captured
     * here, not the current one, is what gets deleted on confirm.
     */
    private fun showDeleteDialog(selection: List<DrugListItem>) {
        disposable.dispose()
        disposable =
            DrugRemoveConfirmDialog(requireContext(), selection.size, false) {
                viewModel.deleteItems(selection)
            }.showConfirmation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog is bound to the view's context, so it is released together with the view.
        disposable.dispose()
    }

    /**
     * Tries the target fragment first, then the parent fragment, then the activity, and returns
     * null if none of them implements the interface.
     */
    private fun findAdapterRefreshedCallback(): Callback.AdapterRefreshed? {
        return targetFragment as? Callback.AdapterRefreshed
            ?: parentFragment as? Callback.AdapterRefreshed
            ?: activity as? Callback.AdapterRefreshed
    }

    private fun findGeneralCallback(): Callback.General? {
        return targetFragment as? Callback.General
            ?: parentFragment as? Callback.General
            ?: activity as? Callback.General
    }

    @DrawableRes
    private fun getItemIcon(item: DrugListItem): Int {
        // Free-text items get a pen, photo items a camera, and every other item type the medicine
        // icon.
        return when (item.item.itemType) {
            Item.ItemType.FREETEXT -> R.drawable.ic_pen
            Item.ItemType.PHOTO -> R.drawable.ic_camera
            else -> R.drawable.ic_medicine
        }
    }

    private fun showReminders(reminders: List<DrugListItem>) {
        adapter.setItems(reminders)
        // Child 0 of the animator is the list and child 1 the empty view. For example, an empty
        // list selects 1.
        requireView().findViewById<ViewAnimator>(R.id.uiRemindersViewAnimator).displayedChild = if (reminders.isEmpty()) 1 else 0
    }

    /**
     * Rows decide checkbox, chevron, highlight and swipe lock from `mode` at bind time, so every
     * row has to be rebound.
     */
    private fun setMode(newMode: DrugListMode) {
        mode = newMode
        adapter.notifyDataSetChanged()
    }

    /**
     * An empty selection does nothing, not even a rebind. In DELETE mode a selection only marks
     * rows, so the host is not told.
     */
    private fun selectFirstItem(selection: List<DrugListItem>) {
        if (selection.isNotEmpty()) {
            if (mode != DrugListMode.DELETE) {
                findGeneralCallback()?.onItemSelected(selection.first().item)
            }
            // Rebinds so the selected highlight or the delete checkboxes reflect the new
            // selection.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * In DELETE mode the add button becomes the delete action. With nothing marked it only leaves
     * delete mode; with, for example, two items marked it asks the view model to confirm deleting
     * both.
     */
    private fun onCreateNewReminderPressed() {
        if (mode == DrugListMode.DELETE) {
            val reminders = viewModel.selectedItems().value ?: emptyList()
            if (reminders.isEmpty()) {
                viewModel.leaveDeleteMode()
            } else {
                viewModel.requestDelete(reminders)
            }
        } else {
            findGeneralCallback()?.onCreateNewReminderPressed()
        }
    }

    /**
     * Leaves delete mode after a delete, so the list returns to its normal mode before the host
     * hears which items were removed.
     */
    private fun onItemsDeleted(deletedReminders: List<DrugListItem>) {
        if (mode == DrugListMode.DELETE) {
            viewModel.leaveDeleteMode()
        }
        findGeneralCallback()?.onItemsDeleted(deletedReminders.map { it.item })
    }

    /**
     * Lets the host control the shared view model through the fragment.
     */
    fun reloadItems() {
        viewModel.reload()
    }

    fun resetSelection() {
        viewModel.clearSelection()
    }

    fun onItemSelectedById(id: Long) {
        viewModel.selectItemById(id)
    }

    /**
     * Two entries are the same row when their uuids match; the row is redrawn only when the whole
     * item differs by equality.
     */
    private class ReminderDiffCallback : DiffUtil.ItemCallback<DrugListItem>() {
        override fun areItemsTheSame(oldItem: DrugListItem, newItem: DrugListItem): Boolean =
            oldItem.uuid == newItem.uuid

        override fun areContentsTheSame(oldItem: DrugListItem, newItem: DrugListItem): Boolean =
            oldItem == newItem
    }

    private inner class ReminderItemBinder(
        @LayoutRes private val itemLayoutId: Int,
        itemClass: Class<DrugListItem>
    ) : ViewHolderFactory<DrugListItem>(itemLayoutId, itemClass) {

        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<DrugListItem> =
            ReminderViewHolder(parent, itemLayoutId)
    }

    /**
     * An inner class, so binding reads the fragment's `mode`, `viewModel`, `swipeStates` and
     * `themer` directly.
     */
    private inner class ReminderViewHolder(
        parent: ViewGroup,
        @LayoutRes layoutId: Int
    ) : ItemViewHolder<DrugListItem>(layoutId, parent) {

        override fun bind(item: DrugListItem) {
            item as DrugListItem
            itemView.findViewById<ConstraintLayout>(R.id.content)
                .setOnClickListener { viewModel.toggleSelection(item) }
            themer.applySelectorBackground(
                itemView.findViewById<FrameLayout>(R.id.uiListItemBackground)
            )
            itemView.findViewById<FrameLayout>(R.id.delete_layout)
                .setOnClickListener { viewModel.requestDelete(listOf(item)) }
            swipeStates.bind(itemView.findViewById<SwipeRevealLayout>(R.id.item_root), item.uuid)
            itemView.findViewById<TextView>(R.id.title).text = titleExtractor.getItemTitle(item.item)
            // Every row is assumed to carry a reminder; a null reminder throws here.
            val reminder = item.reminder!!
            // A from-to reminder shows the start and end hours of its first interval. Otherwise,
            // each non-null interval's hour is listed: hours 8 and 20 give "8, 20".
            if (reminder.isFromToReminder()) {
                val interval = reminder.intervalList.first() as IntervalFromTo
                itemView.findViewById<TextView>(R.id.subtitle).text = itemView.context.getString(
                    R.string.reminder_hourly_from_to,
                    interval.locatStartHour(),
                    interval.localEndHour()
                )
            } else {
                itemView.findViewById<TextView>(R.id.subtitle).text = itemView.context.getString(
                    R.string.reminder_daily_hours,
                    reminder.intervalList.filterNotNull()
                        .joinToString(separator = ", ") { it.selectedLocalHour.toString() }
                )
            }
            itemView.findViewById<ImageView>(R.id.image).setImageResource(getItemIcon(item))
            // The selected highlight appears only in SINGLE_SELECT mode, even if `isSelected` is
            // set in another mode.
            itemView.isSelected = mode == DrugListMode.SINGLE_SELECT && item.isSelected
            // The checkbox is not clickable, so taps fall through to the content click listener,
            // which toggles selection in the view model.
            itemView.findViewById<CheckBox>(R.id.delete_edit_mode).isClickable = false
            itemView.findViewById<CheckBox>(R.id.delete_edit_mode).isChecked = mode == DrugListMode.DELETE && item.isSelected
            itemView.findViewById<CheckBox>(R.id.delete_edit_mode)
                .setVisible(mode == DrugListMode.DELETE)
            itemView.findViewById<ImageView>(R.id.chevron)
                .setVisible(mode == DrugListMode.SINGLE_SELECT)
            // Closes any open swipe without animation and locks dragging, so a row cannot be
            // swiped while the user is marking rows for deletion.
            if (mode == DrugListMode.DELETE) {
                itemView.findViewById<SwipeRevealLayout>(R.id.item_root).close(false)
            }
            itemView.findViewById<SwipeRevealLayout>(R.id.item_root)
                .setLockDrag(mode == DrugListMode.DELETE)
        }
    }
}

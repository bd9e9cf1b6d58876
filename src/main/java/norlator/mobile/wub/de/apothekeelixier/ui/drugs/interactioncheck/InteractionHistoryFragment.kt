/*
 * Shows the saved interaction checks as a list that reacts to states pushed by
 * InteractionCheckViewModel and passes user actions to a Callback found on the target fragment,
 * the parent fragment or the activity. The adapter is built once in init with a single binding for
 * ExistingCheckModel rows, which are swipe-reveal rows. The selected check id lives in a
 * parcelable State that is saved across recreation and sent to loadHistory on resume and in
 * selectInteraction, and to deleteInteractionCheck when a delete is confirmed. Tapping a row opens
 * that check. Tapping the revealed delete area opens a confirmation dialog, whose dismissal is
 * held in a Disposable that is released when the view is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper

import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.customview.RecyclerViewTransitionFix
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.ExistingCheckModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionHistoryState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionCheckViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderFactory
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class InteractionHistoryFragment : BaseFragment(R.layout.check_history_list_fragment) {

    /**
     * Built in init, before any view exists, so the same adapter and its items outlive view
     * recreation and are reattached to the recycler in onViewCreated.
     */
    private val adapter: TypedViewHolderAdapter<Any>
    private var state = State()
    /**
     * Disposing this dismisses the dialog it was made for; it starts empty so dispose can be
     * called before any dialog has been shown.
     */
    private var dialogDisposable: Disposable = Disposables.empty()

    interface Callback {
        fun onNewInteractionCheck()
        fun onExistingInteractionCheckSelected(existingCheckModel: ExistingCheckModel)
        fun onInteractionCheckDeleted(existingCheckModel: ExistingCheckModel? = null)
    }

    init {
        val builder = TypedViewHolderAdapter.Builder<Any>()
        val factory: TypedViewHolderFactory<ExistingCheckModel>
        builder.setDiffCallback(ItemIdentityMatcher())

        val viewBinder = ViewBinderHelper()
        // With this set, swiping one row open closes any other open row.
        viewBinder.setOpenOnlyOne(true)
        // Passing the fragment lets view holders reach its themer, callback and showClearDialog.
        factory = ItemViewHolderFactory(R.layout.li_interaction_entry, ExistingCheckModel::class.java , viewBinder, this)

        builder.addBinding(factory)
        adapter = builder.build()
    }

    private lateinit var viewModel: InteractionCheckViewModel

    @Inject
    lateinit var modelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var itemAnimator: RecyclerView.ItemAnimator

    // Looks for the callback on the target fragment, then the parent fragment, then the activity
    private val callback : Callback? get() {
        val fragment = (targetFragment as? Callback)
        if(fragment!=null)
            return fragment
        val parentFragment = parentFragment as? Callback
        // Returns null when no candidate implements Callback; every caller uses ?. so the action
        // is then ignored.
        return parentFragment?:activity as? Callback
    }

    /**
     * ItemsLoaded shows the list and hides the empty view, while ItemsUpdated only swaps the items
     * and leaves visibility as it is. Empty shows the empty view and keeps the old items. Deleted
     * only notifies the callback, and the early returns skip setItems.
     */
    private fun render(it: InteractionHistoryState) {
        val itemsToAdd = when (it) {
            is InteractionHistoryState.ItemsLoaded -> {
                showEmptyState(false)
                it.items
            }
            is InteractionHistoryState.ItemsUpdated -> {
                it.items
            }
            is InteractionHistoryState.Empty -> {
                showEmptyState(true)
                return
            }
            is InteractionHistoryState.Deleted -> {
                callback?.onInteractionCheckDeleted(it.check)
                return
            }
            else -> return
        }
        adapter.setItems(itemsToAdd)
    }

    private fun showClearDialog(id: Long) {
        val alertDialog = requireActivity().styledAlertDialog()
            .setMessage(R.string.interaction_check_clear_current_check)
            .setPositiveButton(R.string.ok_label) { _, _ ->
                viewModel.deleteInteractionCheck(id, state.selectedInteractionId)
            }
            .setNegativeButton(R.string.cancel_label, null)
            .create()
        alertDialog.show()
        themer.tintDialogs(alertDialog)
        // fromAction runs its action on dispose, so this dismisses any earlier delete dialog and
        // only the newest one stays tracked.
        dialogDisposable.dispose()
        dialogDisposable = Disposables.fromAction { alertDialog.dismiss() }
    }

    /**
     * With empty true the no-interactions view is shown and both the button bar and the recycler
     * are hidden; with false it is the reverse.
     */
    private fun showEmptyState(empty: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.uiNoInteractionsView).setVisible(empty)
        requireView().findViewById<LinearLayout>(R.id.uiInteractionsDetailsButtonBar).setVisible(!empty)
        requireView().findViewById<RecyclerViewTransitionFix>(R.id.uiInteractionsHistoryRecycler).setVisible(!empty)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume with the current selection, which is Long.MIN_VALUE when none
        // has been set.
        viewModel.loadHistory(state.selectedInteractionId)
    }

    override fun onDestroyView() {
        // Dismisses any open delete dialog before the view goes away.
        dialogDisposable.dispose()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("INTERACTION_HISTORY_STATE", state)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restored here, before onResume runs, so the first loadHistory uses the id that was
        // saved.
        state = savedInstanceState?.getParcelable("INTERACTION_HISTORY_STATE") ?: State()


        requireView().findViewById<RecyclerViewTransitionFix>(R.id.uiInteractionsHistoryRecycler).also {
            it.adapter = this.adapter
            it.itemAnimator = itemAnimator
        }

        viewModel = ViewModelProviders.of(this, modelFactory).get(InteractionCheckViewModel::class.java).also {
            // Tied to viewLifecycleOwner, so the observer is removed with the view and is not
            // added twice when the view is recreated.
            it.historyState().observe(viewLifecycleOwner, Observer(this::render))
        }

        requireView().findViewById<AppCompatTextView>(R.id.uiNoInteractionsAddButton).setOnClickListener {
            callback?.onNewInteractionCheck()
        }
        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionNewCheck).setOnClickListener {
            callback?.onNewInteractionCheck()
        }
        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionEmptyViewLegalInfo).setOnClickListener {
            showTermsDialog()
        }
        requireView().findViewById<AppCompatTextView>(R.id.uiInteractionHistoryListLegalInfo).setOnClickListener {
            showTermsDialog()
        }
        themer.tintBackgrounds(requireView().findViewById<AppCompatTextView>(R.id.uiNoInteractionsAddButton),requireView().findViewById<AppCompatTextView>(R.id.uiInteractionNewCheck))
    }

    private fun showTermsDialog(){
        // fragmentManager!! throws if the fragment is not attached when a legal-info link is
        // tapped.
        TermsAndConditionsFragment.newInstance(true, viewModel.termsContent()).show(fragmentManager!!, TermsAndConditionsFragment::class.java.name)
    }

    fun selectInteraction(id: Long) {
        // The state is updated before loading, so later resumes and deletes use this same id.
        state = state.withId(id)
        viewModel.loadHistory(id)
    }

    /**
     * Long.MIN_VALUE is the id used until withId or a restored parcel sets one.
     */
    data class State(val selectedInteractionId: Long = Long.MIN_VALUE) : Parcelable {

        fun withId(id: Long): State {
            return copy(selectedInteractionId = id)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // createFromParcel reads this single long back, so any fields added later must be
            // written and read in the same order.
            parcel.writeLong(selectedInteractionId)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<State> = object : Parcelable.Creator<State> {
                override fun createFromParcel(parcel: Parcel): State {
                    return State(parcel.readLong())
                }

                override fun newArray(size: Int): Array<InteractionHistoryFragment.State?> {
                    return arrayOfNulls(size)
                }
            }
        }


    }

    internal class ItemViewHolderFactory(
        @LayoutRes private val viewResId: Int,
        model: Class<ExistingCheckModel>,
        val viewBinder: ViewBinderHelper,
        val fragment: InteractionHistoryFragment
    ) :
        TypedViewHolderFactory<ExistingCheckModel>(model) {

        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Any> {
            // parent is passed both as group and as parentLayout. Only parentLayout goes to
            // ItemViewHolder, together with the layout id.
            return HistoryItemViewHolder(
                this,
                parent,
                viewResId,
                parent
            )
        }
    }

    internal class HistoryItemViewHolder(val factory: ItemViewHolderFactory, group: ViewGroup,  @LayoutRes viewResId: Int, parentLayout: ViewGroup) : ItemViewHolder<Any>(viewResId, parentLayout) {

        override fun bind(dataItem: Any) {
            // The adapter routes only ExistingCheckModel items to this holder, because the factory
            // is registered for that class.
            val safeDataItem = dataItem as ExistingCheckModel
            // The root of the row layout has to be a SwipeRevealLayout for this cast to succeed.
            val itemView = itemView as SwipeRevealLayout
            factory.fragment.themer.applySelectorBackground(itemView.findViewById<LinearLayout>(R.id.uiHistoryItemContentLayout))
            itemView.isSelected = safeDataItem.selected

            // Keyed by the entry's dbId, so a row's swipe state follows the entry rather than the
            // recycled holder.
            factory.viewBinder.unlockSwipe(safeDataItem.entry.dbId.toString())
            factory.viewBinder.bind(itemView, safeDataItem.entry.dbId.toString())

            itemView.findViewById<TextView>(R.id.title).text = safeDataItem.entry.name

            val date = safeDataItem.entry.date
            // Four or more drugs give the fixed more_than_three text, while three drugs A, B and C
            // give "A, B, C". getDrug()!! throws for an item that has no drug.
            val drugs = if(safeDataItem.entry.items.count()>3){
                itemView.context.getString(R.string.more_than_three)
            }
            else {
                safeDataItem.entry.items.joinToString(", ", transform = { it.getDrug()!!.name })
            }
            if(date!=null) {
                val text = when {
                    DateUtils.isToday(date.time) -> {
                        itemView.context.getString(R.string.check_today, drugs)
                    }
                    else -> {
                        // The date is moved forward one day, and if that lands on today the check
                        // is from yesterday. For example, 22:00 the day before becomes 22:00
                        // today, so the yesterday text is used.
                        val yesterday = Calendar.getInstance().apply {
                            time = date
                            add(Calendar.DAY_OF_MONTH, 1)
                        }
                        val isYesterday = DateUtils.isToday(yesterday.timeInMillis)
                        if (isYesterday) {
                            itemView.context.getString(R.string.check_yesterday, drugs)
                        } else {
                            // Older checks show day and month without leading zeros and a
                            // four-digit year.
                            itemView.context.getString(R.string.check_date, SimpleDateFormat("d.M.yyyy", Locale.GERMAN).format(date), drugs)
                        }
                    }
                }
                itemView.findViewById<TextView>(R.id.subtitle).text = text
            }
            else {
                // Without a date the subtitle is just the drug text.
                itemView.findViewById<TextView>(R.id.subtitle).text = drugs
            }

            // Listeners are set again on every bind, so they capture the current item and not one
            // from an earlier binding of this recycled holder.
            itemView.findViewById<LinearLayout>(R.id.uiHistoryItemContentLayout).setOnClickListener {
                factory.fragment.callback?.onExistingInteractionCheckSelected(safeDataItem)
            }

            itemView.findViewById<FrameLayout>(R.id.delete_layout).setOnClickListener {
                // Deleting only asks for confirmation here; the view model deletes the entry only
                // after OK is tapped.
                factory.fragment.showClearDialog(safeDataItem.entry.dbId)
            }
        }
    }
}

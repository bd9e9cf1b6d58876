/*
 * Shows a full-screen day planner dialog with a reminder list, a 48-span grid of day-plan items
 * and a row of hour labels. onViewCreated creates the view model, and its reminders and
 * dayPlanItems live data feed the two lazily built adapters. onStart then asks the view model to
 * load, so onViewCreated must run first. The two recyclers mirror each other's scrolling.
 * updateDialogSize sizes the dialog from the host activity once that activity has been laid out.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.RecyclerAdapterHelper
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter

import org.threeten.bp.LocalTime

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DayPlanFragment : FullscreenDialogFragment(R.layout.day_plan) {

    /**
     * Injected; it must be set before any reminder row is bound, because bind reads it for every
     * title.
     */
    @Inject
    lateinit var titleExtractor: ItemTitleProvider

    /**
     * Assigned in onViewCreated and read in onStart, so it relies on the fragment calling
     * onViewCreated before onStart.
     */
    private lateinit var viewModel: DayPlanViewModel

    /**
     * Injected factory that builds DayPlanViewModel; it must be set before onViewCreated runs.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Built on first access, which happens in the observer or the recycler setup in onViewCreated.
     * It has a single binding, so ReminderItem is the only row type it shows.
     */
    private val reminderAdapter: TypedViewHolderAdapter<ReminderItem> by lazy {
        TypedViewHolderAdapter.Builder<ReminderItem>().apply {
            RecyclerAdapterHelper.register(this, IntervalFormatter)
            addBinding(ReminderItemBinding(R.layout.li_day_plan_reminder))
        }.build()
    }

    private inner class ReminderItemBinding(private val layoutId: Int) : AbstractItemBinding<ReminderItem>(
        ReminderItem::class.java
    ) {
        /**
         * Every holder inflates the layout id given to this binding.
         */
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<ReminderItem> {
            return object : ItemViewHolder<ReminderItem>(layoutId, parent) {
                override fun bind(dataItem: ReminderItem) {
                    dataItem as ReminderItem
                    // Requires the reminder's item to be non-null, since the !! throws otherwise.
                    itemView.findViewById<TextView>(
                        R.id.title
                    ).text = titleExtractor.getItemTitle(dataItem.reminder.item!!)
                    // A from-to reminder shows one range taken from the first interval only, so
                    // that list must start with an IntervalFromTo. Any other reminder shows every
                    // non-null interval's selected hour, joined with joinToString's default ", "
                    // separator.
                    if (dataItem.reminder.isFromToReminder()) {
                        val interval = dataItem.reminder.intervalList.first() as IntervalFromTo
                        itemView.findViewById<TextView>(
                            R.id.subtitle
                        ).text = itemView.context.getString(
                            R.string.reminder_hourly_from_to,
                            interval.locatStartHour(),
                            interval.localEndHour()
                        )
                    } else {
                        itemView.findViewById<TextView>(
                            R.id.subtitle
                        ).text = itemView.context.getString(
                            R.string.reminder_daily_hours,
                            dataItem.reminder.intervalList.filterNotNull().joinToString(
                                transform = { it.selectedLocalHour.toString() }
                            )
                        )
                    }
                    val image = itemView.findViewById<ImageView>(R.id.image)
                    image.setImageResource(dataItem.iconRes)
                    // Hiding the actions layout and locking the drag keeps the row from being
                    // swiped open to reveal actions.
                    val actionsLayout = itemView.findViewById<FrameLayout>(R.id.actions_layout)
                    actionsLayout.setVisible(false)
                    itemView.findViewById<SwipeRevealLayout>(R.id.item_root).setLockDrag(true)
                }
            }
        }
    }

    /**
     * Maps EmptyDayPlanItem and DosageSlot to their own layouts, and the span lookup below sizes
     * exactly these two types.
     */
    private val dayPlanAdapter: TypedViewHolderAdapter<DayPlanItem> by lazy {
        TypedViewHolderAdapter.Builder<DayPlanItem>().apply {
            addBinding(EmptyDayPlanItemBinding(R.layout.li_day_plan_empty_item, EmptyDayPlanItem::class.java))
            addBinding(DosageSlotBinding(R.layout.li_day_plan_scheduled_item, DosageSlot::class.java))
        }.build()
    }

    /**
     * Runs on every start, so the plan reloads whenever the dialog starts again. The string is the
     * text the view model gets for a slot without a dosage.
     */
    override fun onStart() {
        super.onStart()
        viewModel.load(getString(R.string.day_plan_no_dosage_default))
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before the observers below and before onStart calls load.
        viewModel = ViewModelProviders.of(this, viewModelFactory)[DayPlanViewModel::class.java]

        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.reminders.observe(viewLifecycleOwner) {
            reminderAdapter.items = it
        }
        viewModel.dayPlanItems.observe(viewLifecycleOwner) {
            dayPlanAdapter.items = it
        }

        // setup drug entry recycler
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerDrugRecycler)
            .apply {
                adapter = reminderAdapter
                addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        DividerItemDecoration.VERTICAL
                    )
                )
            }

        // setup the planner recycler
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerRecycler)
            .apply {
                // Each row has 48 spans. An EmptyDayPlanItem fills one span and a DosageSlot fills
                // its spanSize, so a row of empty items holds 48 of them. With the 2880 dp width
                // set below, each span is 60 dp wide (2880 / 48). Any other type gets 0.
                val gridLayoutManager = GridLayoutManager(activity, 48)
                FragmentUtils.setSpanSizeLookup(gridLayoutManager) { position: Int ->
                    val dayPlanItem = dayPlanAdapter.items[position]
                    when (dayPlanItem) {
                        is EmptyDayPlanItem -> 1
                        is DosageSlot -> dayPlanItem.spanSize
                        else -> 0
                    }
                }
                layoutManager = gridLayoutManager
                adapter = dayPlanAdapter

                // Dividers in both directions draw lines between the grid cells.
                addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        DividerItemDecoration.HORIZONTAL
                    )
                )
                addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        DividerItemDecoration.VERTICAL
                    )
                )

                // give the planner its full width
                ViewUtils.setWidth(
                    this, ViewUtils.dpToPx(
                        context,
                        findViewById<RecyclerView>(R.id.uiWeekPlannerRecycler).paddingStart + 2880
                    )
                )
            }


        // listen close button
        requireView().findViewById<View>(R.id.uiDayPlanCloseBtn).setOnClickListener { dismiss() }
        // Both calls need the inflated view, so they run at the end. syncScrolling clears earlier
        // listeners first, so a second call does not stack copies.
        addHourLabels()
        syncScrolling()
    }

    /**
     * Waits through runWhen until the activity's decor view has a non-zero size, because reading
     * it earlier would give 0. Width and height are the activity's size minus twice the matching
     * dimension. For example, a 1080 px wide activity with day_plan_width of 40 px gives a 1000 px
     * dialog. Reassigning the attributes at the end is what applies the new size to the window.
     */
    override fun updateDialogSize() {
        dialog?.window?.decorView?.let { decorView ->
            FragmentUtils.runWhen(decorView, {
                activity!!.window.decorView.height > 0 && activity!!.window.decorView.width > 0
            }) {
                dialog?.window?.attributes?.run {
                    val dialogWidth = activity!!.window.decorView.width -
                            resources.getDimensionPixelSize(R.dimen.day_plan_width) * 2
                    width = dialogWidth

                    val dialogHeight = (activity!!.window.decorView.height) -
                            resources.getDimensionPixelSize(R.dimen.day_plan_height) * 2
                    height = dialogHeight
                    dialog?.window?.attributes = this
                }
            }
        }
    }


    /**
     * Inflates 24 labels, 00:00 through 23:00, into uiDayPlanHoursLayout.
     */
    private fun addHourLabels() {
        // prepare display for time flow
        var hour = LocalTime.MIDNIGHT // roams across the day
        // A do-while is needed because the loop stops when hour equals midnight again, which is also
        // where it starts.
        do {
            val parent = requireView().findViewById<LinearLayout>(R.id.uiDayPlanHoursLayout)
            val label = LayoutInflater.from(activity)
                .inflate(R.layout.day_planner_hr_label, parent, false) as TextView
            // Single digits get a leading zero: if the hour is 7, the label reads "07:00".
            label.text = "${if (hour.hour < 10) "0" else ""}${hour.hour}:00"
            // Only the midnight label sits flush at the start. Every later label gets a 96 dp
            // start margin that spaces it from the one before.
            if (hour != LocalTime.MIDNIGHT) {
                ViewUtils.setMarginStart(label, ViewUtils.dpToPx(parent.context, 96))
            }
            parent.addView(label)

            // plusHours wraps from 23:00 back to midnight, and that ends the loop.
            hour = hour.plusHours(1) // increment based on hours
        }
        while (hour != LocalTime.MIDNIGHT)
    }

    /**
     * Mirrors scrolling between the planner grid and the reminder list so that both move together.
     */
    private fun syncScrolling() {
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerRecycler).clearOnScrollListeners()
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerDrugRecycler).clearOnScrollListeners()
        // synchronize scrolling of the stub panel with the main one
        val listeners = arrayOfNulls<RecyclerView.OnScrollListener>(2)

        listeners[0] = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                requireView().findViewById<RecyclerView>(
                    R.id.uiWeekPlannerDrugRecycler
                ).run {
                    // Removing the partner listener before scrollBy stops the mirrored scroll from
                    // firing it and bouncing the scroll back here in an endless loop. The listener
                    // is added again right after.
                    this.removeOnScrollListener(listeners[1]!!)
                    this.scrollBy(dx, dy)
                    addOnScrollListener(listeners[1]!!)
                }
            }
        }

        listeners[1] = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                requireView().findViewById<RecyclerView>(
                    R.id.uiWeekPlannerRecycler
                ).apply {
                    // The same guard, in the other direction.
                    this.removeOnScrollListener(listeners[0]!!)
                    this.scrollBy(dx, dy)
                    addOnScrollListener(listeners[0]!!)
                }
            }
        }
        // Listeners are attached only after both exist, so the !! lookups inside them never meet a
        // null slot.
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerRecycler)
            .addOnScrollListener(listeners[0]!!)
        requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerDrugRecycler)
            .addOnScrollListener(listeners[1]!!)
    }
}

/*
 * A full-screen dialog fragment in which the user picks a reminder time, a dose and a meal
 * restriction on three circular pickers, then confirms, deletes or cancels. newInstance stores the
 * starting values as arguments, which the delegated properties read back. onViewCreated wires the
 * buttons, builds the three adapters and attaches them, then applies any preselection. The
 * selected* getters turn each picker's current position back into a value through its adapter.
 * Every button finds a callback, reports to it and dismisses.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval.RestrictionOption
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.customview.CircleAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.customview.CircleClippingLayout
import norlator.mobile.wub.de.apothekeelixier.ui.customview.CirclePickerView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.Duration
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import kotlin.math.abs

class ReminderPickerFragment : BaseFragment2(R.layout.dialog_fancy_picker) {

    /**
     * Each delegate reads the argument that newInstance stored under the matching key, and the
     * by-properties below read through them.
     */
    private val isInTabletsDelegate = argument<Boolean>(KEY_IS_IN_TABLETS)
    private val preSelectedQuantityDelegate = argument<Float>(KEY_PRE_SELECTED_QUANTITY)
    private val preSelectedHourDelegate = argument<LocalTime?>(KEY_PRE_SELECTED_HOUR)
    private val preSelectedMealRestrictionDelegate = argument<RestrictionOption?>(KEY_PRE_SELECTED_MEAL_RESTRICTION)

    private val isInTablets by isInTabletsDelegate
    private val preSelectedQuantity by preSelectedQuantityDelegate
    private val preSelectedHour by preSelectedHourDelegate
    private val preSelectedMealRestriction by preSelectedMealRestrictionDelegate

    /**
     * Assigned only in onViewCreated, so the selected* getters and notifyPickingCompleted must not
     * run before the view exists.
     */
    private lateinit var doseAdapter: DoseAdapter
    private lateinit var hourAdapter: TimeAdapter
    private lateinit var restrictionAdapter: RestrictionAdapter

    /**
     * The candidates are tried in this order and the first one implementing FancyPickerCallback
     * wins. If none does, nothing is notified, but dismiss() still runs.
     */
    private fun findCallback(): FancyPickerCallback? {
        return (targetFragment as? FancyPickerCallback ?: parentFragment as? FancyPickerCallback) ?:
                activity as? FancyPickerCallback
    }

    /**
     * The three selections are read at the moment of the tap and passed together with
     * targetRequestCode and the unit flag.
     */
    private fun notifyPickingCompleted() {
        findCallback()?.onPickingCompleted(
                targetRequestCode,
                selectedHour,
                selectedDose,
                selectedRestriction,
                isInTablets
        )
        dismiss()
    }

    /**
     * Delete and cancel pass only the request code, then dismiss in the same way as confirming.
     */
    private fun notifyDeleted() {
        findCallback()?.onDelete(targetRequestCode)
        dismiss()
    }

    private fun notifyCancelled() {
        findCallback()?.onCancel(targetRequestCode)
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists here, so it is stretched to full screen and given a transparent
        // background, leaving the layout to draw its own backdrop.
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The toolbar's navigation icon and the close button both cancel; only buttonConfirm
        // reports a selection.
        requireView().apply {
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                notifyCancelled()
            }
            findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                notifyCancelled()
            }
            findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
                notifyDeleted()
            }
            findViewById<CircleClippingLayout>(R.id.buttonConfirm).setOnClickListener {
                notifyPickingCompleted()
            }
        }

        doseAdapter = DoseAdapter(isInTablets, requireContext())
        // Position n shows noon plus n hours, so position 13 reads 01:00 because LocalTime wraps
        // past midnight.
        hourAdapter = TimeAdapter(LocalTime.of(12, 0), Duration.ofHours(1))
        restrictionAdapter = RestrictionAdapter(requireContext())

        requireView().apply {
            findViewById<CirclePickerView>(R.id.hourSelector).apply {
                this.circleAdapter = hourAdapter
            }
            findViewById<CirclePickerView>(R.id.mealReleationSelector).apply {
                this.circleAdapter = restrictionAdapter
            }
            findViewById<CirclePickerView>(R.id.doseSelector).apply {
                this.circleAdapter = doseAdapter
            }
        }

        themer.tintCircleLayouts(requireView().findViewById<CircleClippingLayout>(R.id.buttonConfirm))

        // Only the base time changes, not the picker's position, so every position shifts and the
        // current position now shows the preselected hour.
        preSelectedHour?.let { hourAdapter.setLocalTime(it) }
        // A quantity of zero or less means no dose was preselected, and the picker keeps its
        // default position.
        if (preSelectedQuantity > 0) {
            // Select the dose closest to the preselected quantity
            val closestIndex = DoseValues.list().
                map { (abs(preSelectedQuantity - it.toFloat())) }.
                withIndex().
                minByOrNull { it.value }!!.
                index

            requireView().findViewById<CirclePickerView>(R.id.doseSelector).selectedItem =
                    closestIndex
        }
        // The ordinal works as a position because RestrictionAdapter lists values() in declaration
        // order.
        preSelectedMealRestriction?.let {
            requireView().findViewById<CirclePickerView>(R.id.mealReleationSelector).
                selectedItem = it.ordinal
        }
    }

    /**
     * These getters re-read the view on every call, so they reflect the picker at that moment and
     * need the view to exist.
     */
    val selectedDose get() = doseAdapter.valueAt(
            view!!.findViewById<CirclePickerView>(R.id.doseSelector).selectedItem
    )

    val selectedRestriction get() = Interval.RestrictionOption.values()[
        view!!.findViewById<CirclePickerView>(R.id.mealReleationSelector).selectedItem
    ]

    val selectedHour get() = hourAdapter.timeAt(
            view!!.findViewById<CirclePickerView>(R.id.hourSelector).selectedItem
    )

    /**
     * The adapter reports itself as infinite with Int.MAX_VALUE positions. get and timeAt share
     * one formula, so the label always matches the returned time.
     */
    private class TimeAdapter(private var localTime: LocalTime, private val delta: Duration) : CircleAdapter {
        // The pattern gives a 24-hour clock with two-digit hours and minutes.
        private val formatter = DateTimeFormatter.ofPattern("HH:mm")

        override fun get(position: Int): String {
            return localTime.plus(delta.multipliedBy(position.toLong())).format(formatter)
        }

        override val isInfinite: Boolean
            get() = true

        override val size: Int
            get() = Int.MAX_VALUE

        fun timeAt(position: Int) : LocalTime {
            return localTime.plus(delta.multipliedBy(position.toLong()))
        }

        fun setLocalTime(value: LocalTime) {
            localTime = value
        }
    }

    /**
     * Positions index DoseValues.list(). get formats the value for display in tablets or the other
     * unit, while valueAt returns the raw number.
     */
    private class DoseAdapter(private val inTablets: Boolean, private val context: Context):
            CircleAdapter {

        override fun get(position: Int): String {
            return DosageFormatter(context).formatDosage(DoseValues.list()[position].toFloat(), inTablets)
        }

        override val isInfinite: Boolean
            get() = false

        override val size: Int
            get() = DoseValues.list().size

        fun valueAt(position: Int) : Float {
            return DoseValues.list()[position].toFloat()
        }
    }

    /**
     * Labels come from each option's itemText string resource, in values() order.
     */
    private class RestrictionAdapter(private val context: Context): CircleAdapter {
        override fun get(position: Int): String {
            return context.getString(
                Interval.RestrictionOption.values()[position].itemText
            )
        }

        override val isInfinite: Boolean
            get() = false

        override val size: Int
            get() = RestrictionOption.values().size
    }

    companion object {
        /**
         * These keys tie newInstance to the argument delegates above, so renaming one side alone
         * breaks the lookup.
         */
        private const val KEY_IS_IN_TABLETS = "IS_IN_TABLETS_KEY"
        private const val KEY_PRE_SELECTED_QUANTITY = "PRE_SELECTED_QUANTITY_KEY"
        private const val KEY_PRE_SELECTED_HOUR = "PRE_SELECTED_HOUR_KEY"
        private const val KEY_PRE_SELECTED_MEAL_RESTRICTION = "PRE_SELECTED_MEAL_RESTRICTION_KEY"

        /**
         * A null hour or restriction is allowed and means that picker is not preselected.
         */
        fun newInstance(isInTablets: Boolean, preSelectedQuantity: Float, preSelectedHour: LocalTime?,
                        preSelectedMealRestriction: RestrictionOption?) =
            ReminderPickerFragment().withArguments(
                    KEY_IS_IN_TABLETS               to isInTablets,
                    KEY_PRE_SELECTED_QUANTITY       to preSelectedQuantity,
                    KEY_PRE_SELECTED_HOUR           to preSelectedHour,
                    KEY_PRE_SELECTED_MEAL_RESTRICTION to preSelectedMealRestriction
            )
    }
}

/*
 * Shows a dialog with three NumberPickers for choosing a reminder's hour, dose and meal
 * restriction, seeded from arguments that newInstance stores under the companion's keys. Each
 * picker is wrapped by a private class that sets its index range and starting index, turns each
 * index into display text, and maps the chosen index back to a value. Confirm, cancel and delete
 * each report to the first callback found among the target fragment, parent fragment and activity,
 * then dismiss the dialog. The wrappers are created in onViewCreated, so confirm relies on the
 * view having been built first.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setDividerColor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.LocalTime
import org.threeten.bp.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Dialog for picking the hour of day, the dose and the meal restriction of a reminder.
 */
class ReminderPickerDialog : BaseDialogFragment(R.layout.dialog_not_fancy_picker) {

    companion object Factory {

        /**
         * Returns a dialog instance ready for display.
         */
        fun newInstance(
            @StringRes titleRes: Int,
            isInTablets: Boolean,
            preSelectedQuantity: Float,
            preSelectedHour: LocalTime?,
            preSelectedMealRestriction: Interval.RestrictionOption?
        ): ReminderPickerDialog {
            val dialog = ReminderPickerDialog()

            // The stored values are read back by the argument delegates below, which use the same
            // keys.
            dialog.withArguments(
                TITLE_RES_KEY to titleRes,
                IS_IN_TABLETS_KEY to isInTablets,
                PRE_SELECTED_QUANTITY_KEY to preSelectedQuantity,
                PRE_SELECTED_HOUR_KEY to preSelectedHour,
                PRE_SELECTED_MEAL_RESTRICTION_KEY to preSelectedMealRestriction
            )

            return dialog
        }

        private const val TITLE_RES_KEY = "TITLE_RES_KEY"
        private const val IS_IN_TABLETS_KEY = "IS_IN_TABLETS_KEY"
        private const val PRE_SELECTED_QUANTITY_KEY = "PRE_SELECTED_QUANTITY_KEY"
        private const val PRE_SELECTED_HOUR_KEY = "PRE_SELECTED_HOUR_KEY"
        private const val PRE_SELECTED_MEAL_RESTRICTION_KEY = "PRE_SELECTED_MEAL_RESTRICTION_KEY"
    }

    /**
     * Hour and restriction are nullable because newInstance accepts null for them; the wrappers
     * turn null into index 0.
     */
    private val titleRes by argument<Int>(TITLE_RES_KEY)
    private val isInTablets by argument<Boolean>(IS_IN_TABLETS_KEY)
    private val preSelectedQuantity by argument<Float>(PRE_SELECTED_QUANTITY_KEY)
    private val preSelectedHour by argument<LocalTime?>(PRE_SELECTED_HOUR_KEY)
    private val preSelectedMealRestriction by argument<Interval.RestrictionOption?>(PRE_SELECTED_MEAL_RESTRICTION_KEY)

    /**
     * These are initialised in onViewCreated and read later by confirm, which is why they are
     * lateinit.
     */
    private lateinit var restrictionAdapter: RestrictionPicker
    private lateinit var hourOfDayAdapter: HourOfDayPicker
    private lateinit var doseAdapter: DosePicker

    override fun onStart() {
        super.onStart()
        // The width is 800dp converted to pixels, with height following the content; onStart runs
        // on every start, so the size is reapplied each time the dialog is shown.
        dialog?.window?.setLayout(
            ViewUtils.dpToPx(requireContext(), 800),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { cancel() }

        requireView().findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
            delete()
        }

        requireView().findViewById<AppCompatTextView>(R.id.confirmButton).setOnClickListener {
            confirm()
        }

        // Callers pass View.NO_ID to keep the layout's own title text instead of setting one.
        if (titleRes != View.NO_ID) {
            requireView().findViewById<TextView>(R.id.title).setText(titleRes)
        }

        restrictionAdapter = RestrictionPicker(
            picker = requireView().findViewById(R.id.numberPickerRestriction),
            option = preSelectedMealRestriction
        )
        // The same wrapper object that configured the picker's range also formats its labels, so
        // index and text stay consistent.
        requireView().findViewById<NumberPicker>(R.id.numberPickerRestriction)
            .setFormatter(restrictionAdapter)

        hourOfDayAdapter = HourOfDayPicker(
            picker = requireView().findViewById(R.id.numberPickerHourOfDay),
            selectedTime = preSelectedHour
        )
        requireView().findViewById<NumberPicker>(R.id.numberPickerHourOfDay)
            .setFormatter(hourOfDayAdapter)

        doseAdapter = DosePicker(
            picker = requireView().findViewById(R.id.numberPickerDose),
            inTablets = isInTablets,
            preSelectedQuantity = preSelectedQuantity
        )

        requireView().findViewById<NumberPicker>(R.id.numberPickerDose)
            .setFormatter(doseAdapter)

        // Same divider styling for all three pickers.
        arrayOf<NumberPicker>(
            requireView().findViewById(R.id.numberPickerRestriction),
            requireView().findViewById(R.id.numberPickerHourOfDay),
            requireView().findViewById(R.id.numberPickerDose)
        ).forEach {
            it.setDividerColor(0)
            it.setDividerColor(resources.getColor(R.color.separator))
        }

        themer.applyLightButtonStyle(requireView().findViewById(R.id.confirmButton))
    }

    private fun cancel() {
        // The request code is passed back so the receiver can tell which request this dialog
        // answered; with no callback found, the dialog is still dismissed.
        findCallback()?.onCancel(targetRequestCode)
        dismiss()
    }

    private fun confirm() {
        // The result is read from the pickers' current indices at the moment of confirming, and
        // the tablet flag is returned unchanged.
        findCallback()?.onPickingCompleted(
            targetRequestCode,
            hourOfDayAdapter.getSelectedTime(),
            doseAdapter.getSelectedDose(),
            restrictionAdapter.getSelectedRestriction(),
            isInTablets
        )
        dismiss()
    }

    private fun delete() {
        findCallback()?.onDelete(targetRequestCode)
        dismiss()
    }

    private fun findCallback(): FancyPickerCallback? {
        // Lookup order matters: the target fragment wins over the parent fragment, which wins over
        // the activity, even if several implement the callback.
        return targetFragment as? FancyPickerCallback
            ?: parentFragment as? FancyPickerCallback
            ?: activity as? FancyPickerCallback
    }

    private class RestrictionPicker(
        private val picker: NumberPicker,
        option: Interval.RestrictionOption?
    ) : NumberPicker.Formatter {

        /**
         * Picker indices equal the enum's ordinals, so index n always stands for values()[n].
         */
        init {
            picker.minValue = 0
            picker.maxValue = Interval.RestrictionOption.values().lastIndex
            picker.value = option?.ordinal ?: 0
        }

        fun getSelectedRestriction(): Interval.RestrictionOption {
            return Interval.RestrictionOption.values()[picker.value]
        }

        override fun format(value: Int): String {
            // The index is mapped to its enum constant and shown via that constant's string
            // resource.
            return picker.context.getString(Interval.RestrictionOption.values()[value].itemText)
        }
    }

    private class HourOfDayPicker(
        private val picker: NumberPicker,
        minTime: LocalTime = LocalTime.MIN,
        maxTime: LocalTime = LocalTime.MAX,
        selectedTime: LocalTime?
    ) : NumberPicker.Formatter {

        /**
         * Truncating to whole hours gives the default range 00:00 to 23:00, since LocalTime.MAX
         * truncates to 23:00.
         */
        private val actualMinTime: LocalTime = minTime.truncatedTo(ChronoUnit.HOURS)
        private val maxTime: LocalTime = maxTime.truncatedTo(ChronoUnit.HOURS)
        private val selectedTime: LocalTime = selectedTime ?: LocalTime.MIN

        init {
            picker.minValue = 0
            // With the defaults the distance is 23 hours, giving indices 0 to 23, one per hour.
            picker.maxValue = this.actualMinTime.until(this.maxTime, ChronoUnit.HOURS).toInt()
            // A preselected 14:45 truncates to 14:00 and lands on index 14; a null time became
            // midnight and lands on index 0.
            picker.value = this.actualMinTime.until(this.selectedTime.truncatedTo(ChronoUnit.HOURS), ChronoUnit.HOURS).toInt()
        }

        fun getSelectedTime(): LocalTime {
            // Index 14 maps back to 14:00, so minutes of the preselected time are lost.
            return actualMinTime.plusHours(picker.value.toLong())
        }

        override fun format(value: Int): String {
            // For whole hours LocalTime.toString prints the HH:mm form, for example "09:00".
            return actualMinTime.plusHours(value.toLong()).toString()
        }
    }

    private class DosePicker(
        private val picker: NumberPicker,
        private val inTablets: Boolean,
        preSelectedQuantity: Float
    ) : NumberPicker.Formatter {

        private val doseTextFormatter = DosageFormatter(picker.context)

        init {
            picker.minValue = 0
            // Indices run over the whole dose list, one per entry.
            picker.maxValue = DoseValues.list().size - 1
            // The list entry nearest to the preselected quantity is selected.
            val doses = DoseValues.list()
            // Distance is absolute, so for a list of 0.5 and 1.0 a preselected 0.8 picks 1.0 (0.2
            // away rather than 0.3); on a tie the lower index wins, and an empty list falls back
            // to 0.
            picker.value = doses.indices.minByOrNull { abs(doses[it] - preSelectedQuantity) } ?: 0
        }

        fun getSelectedDose(): Float {
            // The index maps straight back to the list entry.
            return DoseValues.list()[picker.value]
        }

        override fun format(value: Int): String {
            // The tablet flag is passed to the formatter so each label is worded for the dose
            // unit.
            return doseTextFormatter.formatDosageWithAmount(DoseValues.list()[value], inTablets)
        }
    }
}

/*
 * Shows a titled dialog with a single NumberPicker and reports the chosen value to a listener. The
 * picker itself only handles positions 0 to count−1. A PickerAdapter, set by one of the factory
 * functions, turns each position into a label and a value: a whole hour, an Int, an Int with a
 * plural label, or a Float. onViewCreated ties the adapter to the picker and wires the buttons.
 * Confirm and close each look up a Callback, report the request code, and dismiss the dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setDividerColor
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter as PluralHelper

import org.threeten.bp.LocalTime

import mobile.wub.de.SertuernerApothekeEverswinkel.R

import org.threeten.bp.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Must be created through the companion factories, because the lateinit adapter is only assigned
 * there, before onViewCreated reads it.
 */
class RemindersDialogPicker : BaseDialogFragment(R.layout.dialog_reminders_picker) {

    /**
     * code is the fragment's targetRequestCode, and item is whatever the adapter's getItem returns
     * for the confirmed position.
     */
    interface Callback {
        fun onItemPicked(code: Int, item: Any?)

        fun onCancel(code: Int)
    }

    companion object PickerFactory {

        fun createTimePicker(
                titleRes: Int,
                minTime: LocalTime,
                maxTime: LocalTime,
                selectedTime: LocalTime?
        ): RemindersDialogPicker {
            return RemindersDialogPicker().apply {
                this.titleRes = titleRes
                adapter = TimePickerAdapter(minTime, maxTime, selectedTime)
            }
        }

        fun createIntPicker(titleRes: Int, minValue: Int, maxValue: Int, selected: Int?): RemindersDialogPicker {
            return RemindersDialogPicker().apply {
                this.titleRes = titleRes
                adapter = IntPickerAdapter(minValue, maxValue, selected)
            }
        }

        fun createPluralIntPicker(
                titleRes: Int,
                minValue: Int,
                maxValue: Int,
                selected: Int?,
                pluralHelper: PluralHelper
        ): RemindersDialogPicker {
            return RemindersDialogPicker().apply {
                this.titleRes = titleRes
                adapter = PluralIntPickerAdapter(minValue, maxValue, selected, pluralHelper)
            }
        }

        fun createFloatPicker(titleRes: Int, selected: Float?, pluralHelper: PluralHelper): RemindersDialogPicker {
            return RemindersDialogPicker().apply {
                this.titleRes = titleRes
                adapter = FloatPickerAdapter(selected, pluralHelper)
            }
        }
    }

    /**
     * The value -1 means no title was given, so the title view keeps the text from its layout.
     */
    private var titleRes = -1
    private lateinit var adapter: PickerAdapter

    /**
     * Converts the picker's 0-based positions into values and labels. Passing it as the
     * NumberPicker.Formatter makes every shown label come from getItemLabel.
     */
    private abstract class PickerAdapter : NumberPicker.Formatter {
        abstract fun getCount(): Int

        abstract fun getSelectedPosition(): Int

        abstract fun getItem(position: Int): Any

        abstract fun getItemLabel(position: Int): String

        override fun format(value: Int): String = getItemLabel(value)
    }

    /**
     * Both bounds are cut down to whole hours, and each position is one hour. For example, 07:30
     * to 10:15 becomes 07:00 to 10:00, which gives four positions: 07:00, 08:00, 09:00 and 10:00.
     */
    private class TimePickerAdapter(aMinTime: LocalTime, aMaxTime: LocalTime, private val selectedTime: LocalTime?) :
            PickerAdapter() {

        private val minTime = aMinTime.truncatedTo(ChronoUnit.HOURS)
        private val maxTime = aMaxTime.truncatedTo(ChronoUnit.HOURS)

        /**
         * Adds 1 because both ends are included: 07:00 until 10:00 is 3 hours, which gives 4
         * entries.
         */
        private val hourSpan: Long = minTime.truncatedTo(ChronoUnit.HOURS)
                .until(maxTime, ChronoUnit.HOURS) + 1

        override fun getCount(): Int {
            return hourSpan.toInt()
        }

        override fun getItem(position: Int): LocalTime {
            return minTime.plusHours(position.toLong())
        }

        override fun getSelectedPosition(): Int {
            // With no selection, minTime until minTime is 0, so the first hour is chosen. A
            // selection of 08:45 becomes 08:00 and lands on position 1 in the 07:00 example.
            val sel = selectedTime?.truncatedTo(ChronoUnit.HOURS)
                    ?: return minTime.until(minTime, ChronoUnit.HOURS).toInt()
            return minTime.until(sel, ChronoUnit.HOURS).toInt()
        }

        override fun getItemLabel(position: Int): String {
            // LocalTime.toString prints a whole hour as "HH:mm", for example "07:00".
            return getItem(position).toString()
        }
    }

    private class IntPickerAdapter(private val minValue: Int, private val maxValue: Int, selected: Int?) :
            PickerAdapter() {

        /**
         * A null selection falls back to minValue, which is position 0.
         */
        private val selectedValue: Int = selected ?: minValue

        /**
         * The range is inclusive: 1 to 5 gives 5 positions, and position p holds minValue + p.
         */
        override fun getCount(): Int = maxValue - minValue + 1

        override fun getSelectedPosition(): Int = selectedValue - minValue

        override fun getItem(position: Int): Int {
            return minValue + position
        }

        override fun getItemLabel(position: Int): String {
            // Zero is shown as "--" instead of "0". For example, with minValue 0, position 0 shows
            // "--".
            if (getItem(position) == 0) {
                return "--"
            }
            return (minValue + position).toString()
        }
    }


    private class PluralIntPickerAdapter(
            private val minValue: Int,
            private val maxValue: Int,
            selected: Int?,
            private val helper: PluralHelper
    ) :
            PickerAdapter() {

        /**
         * As in IntPickerAdapter, a null selection maps to position 0.
         */
        private val selectedValue: Int = selected ?: minValue

        override fun getCount(): Int = maxValue - minValue + 1

        override fun getSelectedPosition(): Int = selectedValue - minValue

        override fun getItem(position: Int): Int {
            return minValue + position
        }

        override fun getItemLabel(position: Int): String {
            // Only the label differs from IntPickerAdapter. Every value, zero included, is passed
            // to helper.formatHours.
            return helper.formatHours(getItem(position))
        }
    }

    private class FloatPickerAdapter(selected: Float?, private val helper: PluralHelper) : PickerAdapter() {

        /**
         * The values list comes from PickerValues, and a null selection falls back to its first
         * entry.
         */
        private val selectedValue = selected ?: PickerValues.getValues()[0]

        override fun getCount(): Int = PickerValues.getValues().size

        override fun getSelectedPosition(): Int {
            val values = PickerValues.getValues()
            // Picks the index whose value is closest to the selection, so a value that is not in
            // the list still lands on an entry. minByOrNull keeps the earliest index on a tie, and
            // the result is 0 if the list is empty.
            return values.indices.minByOrNull { abs(values[it] - selectedValue) } ?: 0
        }

        override fun getItem(position: Int): Float {
            return PickerValues.getValues()[position]
        }

        override fun getItemLabel(position: Int): String {
            // Position 0 is labelled "--" whatever its value is. Every other position goes through
            // helper.formatFraction.
            if (position == 0) {
                return "--"
            }
            return helper.formatFraction(getItem(position))
        }
    }

    // Looks for the callback in the enclosing fragments first, then in the activity.
    private fun findCallback(): Callback? {
        // Checks the target fragment, then the parent fragment, then the activity, and uses the
        // first that implements Callback. If none does, the buttons only dismiss the dialog.
        var callback = targetFragment as? Callback
        if (callback == null) {
            callback = parentFragment as? Callback
        }
        if (callback == null) {
            callback = activity as? Callback
        }
        return callback
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // NumberPicker's textColor setter only exists from API 29 (Q), so older devices keep the
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requireView().findViewById<NumberPicker>(R.id.numberPicker)
                    .textColor = ContextCompat.getColor(context!!, R.color.text_secondary)
        }

        // The formatter is set first, so every label the picker draws comes from the adapter.
        requireView().findViewById<NumberPicker>(R.id.numberPicker).setFormatter(adapter)
        requireView().findViewById<NumberPicker>(R.id.numberPicker).minValue = 0
        requireView().findViewById<NumberPicker>(R.id.numberPicker).maxValue = adapter.getCount() - 1
        // Set after min and max, because NumberPicker clamps value to its current range.
        requireView().findViewById<NumberPicker>(R.id.numberPicker).value = adapter.getSelectedPosition()

        // Closing reports onCancel with the same request code and no value.
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            findCallback()?.onCancel(targetRequestCode)
            dismiss()
        }

        if (titleRes != -1) {
            requireView().findViewById<TextView>(R.id.title).setText(titleRes)
        }
        ViewUtils.setupNumberPicker(requireView().findViewById<NumberPicker>(R.id.numberPicker))
        requireView().findViewById<NumberPicker>(R.id.numberPicker).setDividerColor(resources.getColor(R.color.separator))
        themer.applyLightButtonStyle(requireView().findViewById<AppCompatTextView>(R.id.confirmButton))
        requireView().findViewById<AppCompatTextView>(R.id.confirmButton).setOnClickListener {
            // Converts the picker's current position back into the adapter's item before handing
            // it to the callback.
            val value = adapter.getItem(requireView().findViewById<NumberPicker>(R.id.numberPicker).value)
            findCallback()?.onItemPicked(targetRequestCode, value)
            dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // The dialog is closed whenever the fragment pauses, so it does not reappear on resume.
        // The state-loss variant lets the dismissal go through even if the state has already been
        // saved.
        dismissAllowingStateLoss()
    }
}

/*
 * Shows a date picker dialog built from an optional start date and optional bounds stored as
 * fragment arguments by newInstance, and hands the chosen date to the target fragment through
 * DatePickerDialog.OnDateSetListener when the OK button is pressed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

class DatePickerFragment : DialogFragment() {

    private var date: LocalDate? by argument(DATE_KEY)
    private val minDate: LocalDate? by argument(MIN_DATE_KEY)
    private val maxDate: LocalDate? by argument(MAX_DATE_KEY)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The target fragment must implement OnDateSetListener; the cast fails otherwise.
        val listener = targetFragment as DatePickerDialog.OnDateSetListener
        val activity = activity!!
        var date = date ?: LocalDate.now()
        val uiMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val style = if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
            R.style.RemindersDialog
        } else {
            // Zero leaves the dialog on its default theme.
            0
        }
        // DatePickerDialog expects a zero-based month
        val dialog = DatePickerDialog(
            activity,
            style,
            null,
            date.year,
            date.monthValue - 1,
            date.dayOfMonth
        )
        val datePicker = dialog.datePicker

        // Raising the local date to min only affects the maxDate check below; the dialog was
        // already built with the earlier value.
        minDate?.let { min ->
            if (date.isBefore(min)) date = min

            // The picker takes its bounds as epoch millis, so min is turned into local midnight of
            // that day.
            datePicker.minDate = min.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // If max lies before date, date becomes the upper bound; e.g. date five days ahead and max
        // two days ahead gives a maximum five days ahead.
        maxDate?.let { max ->
            datePicker.maxDate = (if (max.isBefore(date)) date else max).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }

        // The dialog was built with a null listener, so this button alone reports a date, passing
        // the zero-based month before it dismisses.
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_label),
            { _, _ ->
                // datePicker.month is zero-based, as the picker returns it, so listeners must add 1
                // for LocalDate.
                listener.onDateSet(datePicker, datePicker.year, datePicker.month, datePicker.dayOfMonth)
                dismiss()
            }
        )

        return dialog
    }

    companion object {
        fun newInstance(date: LocalDate? = null, minDate: LocalDate? = null, maxDate: LocalDate? = null) = DatePickerFragment().apply {
            withArguments(DATE_KEY to date, MIN_DATE_KEY to minDate, MAX_DATE_KEY to maxDate)
        }

        private const val DATE_KEY = "DATE_KEY"
        private const val MIN_DATE_KEY = "MIN_DATE_KEY"
        private const val MAX_DATE_KEY = "MAX_DATE_KEY"
    }
}

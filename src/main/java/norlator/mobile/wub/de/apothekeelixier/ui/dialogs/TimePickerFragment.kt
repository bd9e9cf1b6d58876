/*
 * Shows a 24-hour time picker in an alert dialog, starting at the time passed to newInstance, and
 * on OK passes hour and minute to the target fragment, which must implement
 * TimePickerDialog.OnTimeSetListener.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.Duration
import org.threeten.bp.LocalTime

class TimePickerFragment : DialogFragment() {

    private val time: LocalTime? by argument(TIME_KEY)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = targetFragment as TimePickerDialog.OnTimeSetListener

        // Without an argument it starts 15 minutes from now; LocalTime wraps at midnight, so 23:50
        // starts at 00:05.
        val time = time ?: LocalTime.now() + Duration.ofMinutes(15L)

        // The picker is built in code and set as the dialog's view, so the OK handler reads its
        // current hour and minute directly.
        val timePicker = TimePicker(activity)
        timePicker.setIs24HourView(true)
        timePicker.currentHour = time.hour
        timePicker.currentMinute = time.minute

        val alertDialog = DialogUtils.DialogFactory(requireActivity())

        alertDialog.setTitle(R.string.timepicker_title)
        alertDialog.setPositiveButton(R.string.ok_label, { _, _ -> listener.onTimeSet(timePicker, timePicker.currentHour, timePicker.currentMinute); dismiss() })
        alertDialog.setView(timePicker)

        return alertDialog.create()
    }

    companion object {
        fun newInstance(time: LocalTime?) = TimePickerFragment().apply {
            withArguments(TIME_KEY to time)
        }

        private const val TIME_KEY = "TIME_KEY"
    }
}

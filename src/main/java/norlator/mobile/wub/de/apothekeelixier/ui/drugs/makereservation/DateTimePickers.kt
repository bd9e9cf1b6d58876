/*
 * Opens the date and time dialogs of the reservation form. Each dialog is seeded from the current
 * pickup Date, converted to the device's time zone. Each is targeted at the
 * MakeReservationFragment found in the given manager, so the picked value is delivered back to
 * that form.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.commons.withTarget
import norlator.mobile.wub.de.apothekeelixier.ui.dialogs.DatePickerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.dialogs.TimePickerFragment
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.util.Date

/** The pickup date and time pickers; what is picked goes to the reservation form of the fragment manager. */
class DateTimePickers(private val fragmentManager: FragmentManager) {

    /** The earliest day offered is today. */
    fun showDatePicker(date: Date) {
        // Only the date part of the converted value is used here. The time part goes to the time
        // picker.
        DatePickerFragment.newInstance(localDateTime(date).toLocalDate(), LocalDate.now())
            .withTarget(FragmentUtils2.findFragment(fragmentManager, MakeReservationFragment::class))
            .showIn(fragmentManager)
    }

    fun showTimePicker(date: Date) {
        TimePickerFragment.newInstance(localDateTime(date).toLocalTime())
            .withTarget(FragmentUtils2.findFragment(fragmentManager, MakeReservationFragment::class))
            .showIn(fragmentManager)
    }

    /**
     * Converts through an Instant in the system default zone. A Date at midnight UTC therefore
     * becomes 01:00 on a device in a UTC+1 zone.
     */
    private fun localDateTime(date: Date) = DateTimeUtils.toInstant(date).atZone(ZoneId.systemDefault()).toLocalDateTime()
}

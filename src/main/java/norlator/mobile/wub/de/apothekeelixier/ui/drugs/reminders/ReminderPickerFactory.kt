/*
 * Builds the picker that edits one reminder slot: a dialog on tablets and a fragment on other
 * devices. createForInterval maps the tapped interval view id to a part-of-day label. It then
 * either fills the picker from an existing IntervalDaily or, when the slot has none, starts at
 * dosage 1 with a default hour taken from hourIndex and no restriction option.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import androidx.annotation.StringRes
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.ReminderPickerDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.ReminderPickerFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.LocalTime

class ReminderPickerFactory(
        private val deviceType: DeviceType
) {

    private fun createPicker(
            @StringRes templateRes: Int = -1,
            isActive: Boolean = true,
            dosage: Float = 1F,
            time: LocalTime? = null,
            restrictionOption: Interval.RestrictionOption? = null
    ) = when {
        // Only the dialog receives templateRes; the fragment is built without the label.
        deviceType.isTablet() -> ReminderPickerDialog.newInstance(templateRes, isActive, dosage, time, restrictionOption)
        else -> ReminderPickerFragment.newInstance(isActive, dosage, time, restrictionOption)
    }

    /**
     * Example: interval_noon with hourIndex 1 and no intervalDaily gives the midday label, dosage
     * 1 and time 13:00. An unknown id gives templateRes -1, the same value as createPicker's
     * default.
     */
    fun createForInterval(id: Int, hourIndex: Int, intervalDaily: IntervalDaily?, isActive: Boolean) =
            when (id) {
                R.id.interval_evening -> R.string.part_of_day_evening
                R.id.interval_morining -> R.string.part_of_day_morgens
                R.id.interval_night -> R.string.part_of_day_night
                R.id.interval_noon -> R.string.part_of_day_midday
                else -> -1
            }.let { templateRes ->
                if (intervalDaily != null)
                    createPicker(
                            templateRes = templateRes,
                            isActive = isActive,
                            dosage = intervalDaily.dosage?.toFloat() ?: 1F,
                            time = intervalDaily.selectedLocalHour,
                            restrictionOption = intervalDaily.restrictionOption
                    )
                else
                    createPicker(
                            templateRes = templateRes,
                            isActive = isActive,
                            dosage = 1F,
                            time = LocalTime.of(when (hourIndex) {
                                // hourIndex 0, 1 and 2 give 08:00, 13:00 and 18:00; any other
                                // index, negative ones included, gives 22:00.
                                0 -> 8
                                1 -> 13
                                2 -> 18
                                else -> 22
                            }, 0)
                    )
            }
}

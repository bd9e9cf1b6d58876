package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval

import org.threeten.bp.LocalTime

/**
 * Result of the part-of-day picker; targetCode is the slot the picker was opened for.
 */
interface FancyPickerCallback {

    fun onPickingCompleted(
        targetCode: Int,
        localTime: LocalTime,
        dosage: Float,
        mealRestriction: Interval.RestrictionOption,
        isTablet: Boolean
    )

    fun onDelete(targetCode: Int)

    fun onCancel(targetCode: Int)
}

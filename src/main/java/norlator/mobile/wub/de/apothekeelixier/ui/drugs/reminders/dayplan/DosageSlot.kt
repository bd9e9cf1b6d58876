package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

/**
 * A scheduled dose in the day plan grid; [pausedAt] is the half hour of "now" inside the slot, or null.
 */
data class DosageSlot(
    val durationIn30Minutes: Int,
    val dosage: String,
    val pausedAt: Int?
) : DayPlanItem() {

    /**
     * One grid span is one half hour.
     */
    val spanSize: Int
        get() = durationIn30Minutes
}

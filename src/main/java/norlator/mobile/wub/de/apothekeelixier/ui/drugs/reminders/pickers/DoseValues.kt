package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

/**
 * The doses the part-of-day pickers offer: the picker values without the "no dose" entry.
 */
object DoseValues {

    fun list(): List<Float> = PickerValues.getValues().drop(1)
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers

/**
 * The doses a picker offers; the first value, 0, means "no dose" and is shown as "--".
 */
object PickerValues {

    private val values = listOf(0f, 0.25f, 0.5f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f)

    fun getValues(): List<Float> = values
}

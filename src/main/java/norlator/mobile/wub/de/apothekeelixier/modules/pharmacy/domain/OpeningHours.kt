package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

/** Weekly opening hours of a pharmacy; days run from 0 (Monday) to 6 (Sunday), times are "HHmm". */
data class OpeningHours(
    val openingHoursDuringWeek: MutableList<OpeningHoursDay>,
    val closedDates: List<String>?
) {

    data class OpeningHoursDay(val day: Int, val slots: MutableList<TimeSlot>) {

        data class TimeSlot(val open: String, val close: String)
    }
}

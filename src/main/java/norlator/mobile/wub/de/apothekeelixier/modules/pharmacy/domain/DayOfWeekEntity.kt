package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

/** Day of the week as the server abbreviates it. */
enum class DayOfWeekEntity {
    MON, TUE, WED, THU, FRI, SAT, SUN
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

/**
 * A half hour of the day plan without a dose.
 */
object EmptyDayPlanItem : DayPlanItem()

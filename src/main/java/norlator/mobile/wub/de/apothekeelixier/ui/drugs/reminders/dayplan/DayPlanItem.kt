package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

/**
 * A cell of the day plan: a reminder row title, a dosage slot or an empty half hour.
 */
abstract class DayPlanItem

package norlator.mobile.wub.de.apothekeelixier.ui.developer

/** Where an export of the developer screen goes. */
sealed class ExportDestination {

    /** The reminders as they are written into the phone's calendar. */
/** Where an export's text goes. */
sealed class ExportDestination {

    object CalendarDestination : ExportDestination()
}

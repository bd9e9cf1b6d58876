package norlator.mobile.wub.de.apothekeelixier.ui.developer

/** Where an export's text goes. */
sealed class ExportDestination {

    object CalendarDestination : ExportDestination()
}

package norlator.mobile.wub.de.apothekeelixier.ui.developer

/** A row of the developer screen's export list: a heading, or the text written to a destination. */
sealed class CalendarExportResult {

    data class Header(val title: String) : CalendarExportResult()

    data class CalendarTextResult(
        val destination: ExportDestination,
        val title: String,
        val text: String
    ) : CalendarExportResult()
}

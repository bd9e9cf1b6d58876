package norlator.mobile.wub.de.apothekeelixier.ui.developer

/** A row of the developer screen: a section title, or the text that an export wrote to its destination. */
sealed class CalendarExportResult {

    class Header(val title: String) : CalendarExportResult()

    class CalendarTextResult(
        val destination: ExportDestination,
        val title: String,
        val text: String
    ) : CalendarExportResult()
}

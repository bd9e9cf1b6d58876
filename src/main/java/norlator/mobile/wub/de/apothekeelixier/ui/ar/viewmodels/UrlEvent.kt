package norlator.mobile.wub.de.apothekeelixier.ui.ar.viewmodels

/** Shows a scanned URL on the scanner screen, or hides it again. */
sealed class UrlEvent {

    object Hide : UrlEvent()

    class Show(val url: String) : UrlEvent()
}

package norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model

/** One-off happenings of the pharmacy search that the screens answer with a dialog or a state. */
abstract class ChangePharmacyEvent {

    /** The online data could not be loaded while loading. */
    object Loading : ChangePharmacyEvent()

    /** The online data could not be loaded and may be retried. */
    object Retry : ChangePharmacyEvent()

    /** The search for [query] failed; an empty query means the last load. */
    class Error(private val query: String) : ChangePharmacyEvent() {
        fun query(): String = query
    }

    /** The server needs a newer app. */
    object UpgradeRequired : ChangePharmacyEvent()

    /** A search finished. */
    object Loaded : ChangePharmacyEvent()
}

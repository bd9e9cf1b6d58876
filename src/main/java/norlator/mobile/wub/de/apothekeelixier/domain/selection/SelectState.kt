package norlator.mobile.wub.de.apothekeelixier.domain.selection

/** Whether a found pharmacy can be chosen in this app. */
sealed class SelectState {

    class Selectable(val pharmacyId: String) : SelectState()

    /** The pharmacy has an app of its own ([title]); the user is asked before choosing it here. */
    class RequiresAppDialog(val title: String, val pharmacyId: String) : SelectState()

    /** The pharmacy offers no app. */
    object Unavailable : SelectState()
}

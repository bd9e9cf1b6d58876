package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

/** Whom the contact buttons reach: the pharmacy, or the app's makers with feedback. */
enum class ContactTo {
    PHARMACY,
    FEEDBACK
}

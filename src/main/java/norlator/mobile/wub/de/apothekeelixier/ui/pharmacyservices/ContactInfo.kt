package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

/** How the pharmacy may be contacted from its services screen. */
data class ContactInfo(val canCall: Boolean, val canEmail: Boolean) {

    val canContact: Boolean get() = canCall || canEmail
}

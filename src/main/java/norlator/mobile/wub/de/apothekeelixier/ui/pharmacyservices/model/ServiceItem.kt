package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.model

/** One service of the pharmacy's catalogue. */
data class ServiceItem(val id: String, val title: String, val description: String)

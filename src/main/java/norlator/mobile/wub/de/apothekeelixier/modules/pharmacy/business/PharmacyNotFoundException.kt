package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

/** No pharmacy was found for the searched place or code. */
class PharmacyNotFoundException(message: String) : Exception(message)

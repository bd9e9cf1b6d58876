package norlator.mobile.wub.de.apothekeelixier.modules.user.domain

/** The user's contact data as entered in the settings; a callback request needs the phone number. */
data class User(
    val name: String?,
    val phone: String?
)

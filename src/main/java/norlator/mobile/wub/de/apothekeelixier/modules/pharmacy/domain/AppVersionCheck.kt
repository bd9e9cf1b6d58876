package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

/** The server's answer to the app version sent: whether it is older than the minimum it still serves. */
data class AppVersionCheck(
    val version: String,
    val minimumVersion: String,
    val upgradeRequired: Boolean
)

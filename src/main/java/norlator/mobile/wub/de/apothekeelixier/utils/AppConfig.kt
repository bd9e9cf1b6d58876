package norlator.mobile.wub.de.apothekeelixier.utils

/**
 * Switches of this build of the app. This build is the individual app of one pharmacy: it is not
 * the generic app in which the user picks any pharmacy.
 */
class AppConfig {
    companion object {
        private const val GENERIC_APP = false

        fun isGenericApp(): Boolean = GENERIC_APP

        /** Only the generic app lets the user change to another pharmacy. */
        fun canChangePharmacy(): Boolean = GENERIC_APP

        /** The splash shows the vertical logo with its text line. */
        fun useVertLogo(): Boolean = false

        fun isKioskUnavailable(): Boolean = false

        /** Restricted builds hide most library entries of the drawer. */
        fun isRestricted(): Boolean = false
    }
}

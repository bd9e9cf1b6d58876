package norlator.mobile.wub.de.apothekeelixier.utils

/** Switches of this build flavour: the app of one pharmacy (Sertürner Apotheke Everswinkel). */
class AppConfig {

    companion object {

        /** A generic app lets the user choose any pharmacy; a pharmacy's own app starts with its pharmacy. */
        private const val GENERIC_APP = false

        /** Restricted builds hide the knowledge sections and let the user reselect the pharmacy in the settings. */
        private const val RESTRICTED = false

        private const val KIOSK_AVAILABLE = true

        fun isGenericApp(): Boolean = GENERIC_APP

        /** Only the generic app lets the user change to another pharmacy. */
        fun canChangePharmacy(): Boolean = GENERIC_APP

        fun isRestricted(): Boolean = RESTRICTED

        fun isKioskUnavailable(): Boolean = !KIOSK_AVAILABLE

        /** The pharmacy's own app shows the vertical logo, the generic app the IAVO logo. */
        fun useVertLogo(): Boolean = !GENERIC_APP
    }
}

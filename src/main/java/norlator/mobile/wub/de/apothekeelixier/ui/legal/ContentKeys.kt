package norlator.mobile.wub.de.apothekeelixier.ui.legal

/** The legal texts of the pharmacy that the server keeps. */
enum class ContentKeys {
    IMPRINT,
    PRIVACY;

    companion object {
        fun fromKey(key: String): ContentKeys = valueOf(key)
    }
}

/** The argument of LegalFragment that names its ContentKeys. */
const val SIMPLE_FRAGMENT_TYPE = "SIMPLE_FRAGMENT_TYPE"

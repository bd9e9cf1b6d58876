package norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain

import androidx.annotation.StringRes
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * This enum is used to get rid of hardcoded magazine names.
 *
 * @property titleResId the id of the title to translate
 * @constructor Creates a new magazine title.
 */
enum class MagazineTitles(
    @StringRes
    val titleResId: Int
) {
    AU(R.string.magazine_subscriptions_au),
    BUF(R.string.magazine_subscriptions_buf),
    MED(R.string.magazine_subscriptions_med),
    SR(R.string.magazine_subscriptions_sr),
    DR(R.string.magazine_subscriptions_dr),
    /**
     * UNKNOWN is what get returns for any name that matches no entry, so its title is the generic
     * error text rather than a magazine name.
     */
    UNKNOWN(R.string.unknown_error_occurred);

    /**
     * Matching ignores case, so "buf" and "BUF" both give BUF, while an empty or unmatched name
     * gives UNKNOWN.
     */
    companion object {

        /**
         * This method maps a short name, ignoring case,
         * to a qualified instance.
         *
         * @param short the short name of the magazine
         * @return the value if found, [UNKNOWN] otherwise
         */
        fun get(short: String) = values().firstOrNull { it.name.equals(short, true) }
            ?: UNKNOWN
    }
}

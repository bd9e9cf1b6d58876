package norlator.mobile.wub.de.apothekeelixier.utils.hours

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import org.threeten.bp.LocalDate

/** The texts of [PharmacyHoursFormatter] under the names the home-screen text widgets use. */
object PharmacyUtil {

    fun openingHours(openingHours: OpeningHours, context: Context): String =
        PharmacyHoursFormatter.getOpeningHoursText(openingHours, context)

    fun formatTodayOpeningHours(today: LocalDate, openingHours: OpeningHours, context: Context): String =
        PharmacyHoursFormatter.getTodayOpeningText(today, openingHours, context)

    fun pharmacyInfo(pharmacy: PharmacyDetails, compact: Boolean): String =
        PharmacyHoursFormatter.getAddressText(pharmacy, compact)
}

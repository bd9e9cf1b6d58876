package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails

/** Object access to the contact intents of DialogHelper.kt. */
object DialogHelper {

    @JvmStatic
    fun dialPhone(context: Context, phone: String, errorHandler: (String) -> Unit) =
        norlator.mobile.wub.de.apothekeelixier.utils.dialPhone(context, phone, errorHandler)

    @JvmStatic
    @JvmOverloads
    fun sendEmail(
        context: Context,
        email: String,
        subject: String? = null,
        text: String? = null,
        errorHandler: (String) -> Unit = {}
    ) = norlator.mobile.wub.de.apothekeelixier.utils.sendEmail(context, email, subject, text, errorHandler)

    @JvmStatic
    fun sendNoReservationsEmail(context: Context, email: String, errorHandler: (String) -> Unit) =
        norlator.mobile.wub.de.apothekeelixier.utils.sendNoReservationsEmail(context, email, errorHandler)

    @JvmStatic
    fun sendPharmacyEmail(context: Context, pharmacy: PharmacyDetails, errorHandler: (String) -> Unit) =
        norlator.mobile.wub.de.apothekeelixier.utils.sendPharmacyEmail(context, pharmacy, errorHandler)

    @JvmStatic
    fun sendFeedbackEmail(context: Context, errorHandler: (String) -> Unit) =
        norlator.mobile.wub.de.apothekeelixier.utils.sendFeedbackEmail(context, errorHandler)
}

/** Opens the mail chooser for [email] with [subject]. */
fun sendEmailTo(context: Context, email: String, subject: String? = null) = sendEmail(context, email, subject)

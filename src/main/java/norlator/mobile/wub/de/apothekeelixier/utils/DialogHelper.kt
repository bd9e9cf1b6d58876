/*
 * Opens the system dialer and email apps from plain top-level functions, and reports failure
 * through a callback that receives a message string. The three specific email helpers each fill in
 * the recipient and, where they have them, a subject and body, then pass everything to sendEmail.
 * sendEmail builds a SENDTO intent with a mailto selector and shows it through a chooser. The
 * callback runs only when no activity can handle the intent.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import mobile.wub.de.SertuernerApothekeEverswinkel.R

fun dialPhone(context: Context, phone: String, errorHandler: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_DIAL)
    intent.data = Uri.parse("tel:$phone")
    // Android requires NEW_TASK when startActivity is called on a non-Activity context such as the
    // application context, so this flag lets any context be passed in.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Unlike sendEmail, this passes the exception's own message rather than a localized
        // resource string.
        errorHandler(e.localizedMessage)
    }
}

fun sendEmail(context: Context,
              email: String,
              subject: String? = null,
              text: String? = null,
              errorHandler: (String) -> Unit = {}) {
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

    if (subject != null) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    if (text != null) {
        intent.putExtra(Intent.EXTRA_TEXT, text)
    }

    // The selector's mailto: data makes the system look only for email clients, while the
    // recipient, subject and body extras stay on the outer intent that is delivered.
    val actualIntent = Intent(Intent.ACTION_SENDTO)
    actualIntent.data = Uri.parse("mailto:")
    intent.selector = actualIntent

    try {
        // Every caller gets the same chooser title resource, whatever the email is for.
        context.startActivity(Intent.createChooser(
                intent,
                context.getString(R.string.send_feedback_email)))
    } catch (e: ActivityNotFoundException) {
        //cannot send email for some reason
        errorHandler(context.getString(R.string.message_no_email_clients_found))
    }
}

fun sendNoReservationsEmail(context: Context,
                            email: String,
                            errorHandler: (String) -> Unit) {
    sendEmail(
            context,
            email,
            context.getString(R.string.pharmacy_no_reservations_email_subject),
            context.getString(R.string.pharmacy_no_reservations_email_body),
            errorHandler
    )
}

fun sendPharmacyEmail(context: Context, pharmacy: PharmacyDetails,
                                      errorHandler: (String) -> Unit) {
    // With no address, this only writes a debug log and never calls errorHandler, so the user sees
    // nothing.
    if (pharmacy.email == null) {
        AppLog.d(context, "This should not be invoked for pharmacies with email disabled. Hide the button instead")
    } else {
        // The null check above allows pharmacy.email to be smart-cast to a non-null String here.
        sendEmail(context, pharmacy.email, errorHandler = errorHandler)
    }
}

fun sendFeedbackEmail(context: Context, errorHandler: (String) -> Unit) {
    // The subject template gets the app's label as its single format argument; String.format uses
    // the default locale.
    val subject = String.format(
            context.getString(R.string.settings_feedback_subject),
            context.getString(context.applicationInfo.labelRes))
    // The body template gets one slash-joined device string: model / device / manufacturer / brand
    // / SDK level / release, for example "M / d / F / b / 30 / 11".
    val text =
            String.format(
                    context.getString(R.string.settings_feedback_text),
                    Build.MODEL + " / " + Build.DEVICE + " / " + Build.MANUFACTURER + " / " + Build.BRAND
                            + " / " + Build.VERSION.SDK_INT + " / " + Build.VERSION.RELEASE)
    sendEmail(context,
            context.getString(R.string.settings_feedback_address),
            subject,
            text,
            errorHandler)
}

/*
 * Shows a two-button prompt whose positive button opens an email with the configured feedback
 * address and subject. The prompt is returned as a Disposable so the caller can close it from its
 * own lifecycle.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import norlator.mobile.wub.de.apothekeelixier.utils.sendEmail
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArFeedbackDialog @Inject constructor(private val context: Context) {

    /**
     * This is a getter, so the string is read from resources on every access rather than once at
     * construction.
     */
    private val feedbackAddress: String
        get() = context.getString(R.string.settings_feedback_address)
    private val feedbackSubject: String
        get() = context.getString(R.string.med_plan_feedback_subject)

    // Disposing the returned Disposable dismisses the dialog
    fun showFeedbackDialog(title: Int): Disposable {
        // The dialog is created and shown inside the same chain, so the returned Disposable always
        // refers to a dialog that is already on screen.
        return context.styledAlertDialog()
            .also {
                // The title argument is a string resource id, and it is used as the message body
                // rather than as the dialog's title.
                it.setMessage(title)
                // The email is started before the dialog is dismissed, and each button closes the
                // dialog itself.
                it.setPositiveButton(R.string.feedback_button_title) { dialog, _ ->
                    sendEmail(context, feedbackAddress, feedbackSubject)
                    dialog.dismiss()
                }
                it.setNegativeButton(R.string.button_no) { dialog, _ -> dialog.dismiss() }
            }
            .create()
            .apply { show() }
            .let { dialog -> Disposables.fromAction { dialog.dismiss() } }
    }
}

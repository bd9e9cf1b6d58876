/*
 * Shows a non-cancellable alert with the reminder legal notice and tints it through the themer.
 * onAccepted runs only when the positive button is pressed; the negative button just closes the
 * dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LegalInfoDialog(
    private val context: Context,
    private val themer: ThemeColorApplier
) {

    fun showLegalInfoDialog(onAccepted: () -> Unit): Disposable {
        val builder = context.styledAlertDialog().apply {
            setCancelable(false)
            setTitle(R.string.reminder_details_legal_info_title)
            setMessage(R.string.reminder_details_legal_info_no_calendar)
            setNegativeButton(R.string.cancel_label, null)
            setPositiveButton(R.string.ok_label) { _, _ -> onAccepted() }
        }

        val dialog = builder.show()
        themer.tintDialogs(dialog)

        // Disposing the returned handle dismisses the dialog, so callers can close it with their
        // other subscriptions.
        return Disposables.fromAction { dialog.dismiss() }
    }
}

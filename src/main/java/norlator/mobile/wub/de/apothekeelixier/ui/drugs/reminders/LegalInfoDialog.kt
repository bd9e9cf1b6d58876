package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.createAlertDialogBuilder
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LegalInfoDialog(
    private val context: Context,
    private val themer: ThemeColorApplier
) {

    /**
     * onAccepted is attached only to the ok_label button. Disposing the returned handle dismisses
     * the dialog, so callers must dispose it to close it.
     */
    fun showLegalInfoDialog(onAccepted: () -> Unit): Disposable {
        val builder = createAlertDialogBuilder(context).apply {
            d(false)
            p(R.string.reminder_details_legal_info_title)
            h(R.string.reminder_details_legal_info_no_calendar)
            j(R.string.cancel_label, null)
            n(R.string.ok_label) { _, _ -> onAccepted() }
        }

        val dialog = builder.s()
        with(themer) { dialog.tintDialogs() }

        return Disposables.fromAction { dialog.dismiss() }
    }
}

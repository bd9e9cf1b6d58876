/*
 * Shows a yes/no prompt saying the pharmacy has its own app. Yes asks the launcher to open the
 * store page for the given app id, and no runs the caller's callback.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class IndividualAppDialog(
    private val context: Context,
    private val intentActions: ExternalAppLauncher
) {

    fun showIndividualAppDialog(
        forAppId: String,
        onNegative: () -> Unit
    ) : Disposable {
        val alertDialogBuilder = context.styledAlertDialog()
        alertDialogBuilder.setMessage(R.string.pharmacy_has_individual_app_message)
        // The dialog is not cancelable, so only its two buttons close it.
        alertDialogBuilder.setCancelable(false)

        alertDialogBuilder.setNegativeButton(
            R.string.button_no
        ) { _, _ -> onNegative() }

        alertDialogBuilder.setPositiveButton(R.string.button_yes) { _, _ ->
            intentActions.openAppStore(forAppId)
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
        // Disposing the result dismisses the dialog, for example when the caller's screen is torn
        // down.
        return Disposables.fromAction { alertDialog.dismiss() }
    }

}

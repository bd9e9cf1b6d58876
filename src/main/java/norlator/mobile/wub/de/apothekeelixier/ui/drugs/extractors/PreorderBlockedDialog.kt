/*
 * Shows a non-cancelable, styled alert explaining that a preorder is blocked. show builds the
 * dialog, displays it and tints it, then hands back a Disposable so the caller can close it later.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import android.content.Context

import androidx.appcompat.app.AlertDialog

import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PreorderBlockedDialog(
        private val context: Context,
        private val themer: ThemeColorApplier) {
    /**
     * Disposing the returned handle dismisses the dialog, so callers can tie its lifetime to their
     * own subscriptions.
     */
    fun show(): Disposable {
        val dialog = createDialog().show()
        // The tint is applied to the instance returned by show(), after the dialog exists.
        themer.tintDialogs(dialog)
        return Disposables.fromAction {
                dialog.dismiss()
        }
    }

    private fun createDialog(): AlertDialog.Builder {
        val dialog = context.styledAlertDialog()
        // Back presses and outside touches do not close it. Only the OK button or disposing the
        // handle does.
        dialog.setCancelable(false)
        dialog.setTitle(R.string.blocked_form_preorder_dialog_title)
        dialog.setMessage(R.string.preorder_error_message_order_narcotics_or_blocked)
        dialog.setPositiveButton(
                R.string.ok
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        return dialog
    }
}

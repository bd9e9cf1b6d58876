/*
 * Shows a non-cancelable dialog with a generic unknown-error message and a single OK button that
 * runs onPositive and then dismisses. The returned Disposable closes the dialog, so callers can
 * drop it when their screen goes away.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.content.Context
import android.content.DialogInterface
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ErrorDialog(
        private val context: Context,
        private val onPositive: (dialog: DialogInterface) -> Unit
                = { }
) {
    fun showError(): Disposable {
        DialogUtils.DialogFactory(context).also {
            it.setMessage(R.string.unknown_error_occurred)
            // Back presses and outside taps are ignored, so OK is the only user input that fires
            // the callback.
            it.setCancelable(false)
            it.setPositiveButton(R.string.ok_label) { dialog, _ ->
                onPositive(dialog)
                dialog.dismiss()
            }
        }.show().also { dialog ->
            (context as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

/*
 * Asks the user to retry after a missing connection, routing Retry to onPositive and Cancel to
 * onNegative, each followed by dismissal. The class is open for subclassing, the dialog cannot be
 * cancelled, and the returned Disposable dismisses it.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.content.Context
import android.content.DialogInterface
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class RetryConnectionDialog(
        private val context: Context,
        private val onPositive: (dialog: DialogInterface) -> Unit,
        private val onNegative: (dialog: DialogInterface) -> Unit
                = { }
) {
    fun showConnectionRetry(): Disposable {
        DialogUtils.DialogFactory(context).also {
            it.setMessage(R.string.need_connection)
            // A user can close the dialog only through the two buttons, so one of the callbacks
            // runs, while disposing closes it without either.
            it.setCancelable(false)
            it.setPositiveButton(R.string.alert_dialog_retry) { dialog, _ ->
                onPositive(dialog)
                dialog.dismiss()
            }
            it.setNegativeButton(R.string.cancel_label) { dialog, _ ->
                onNegative(dialog)
                dialog.dismiss()
            }
        }.show().also { dialog ->
            (context as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

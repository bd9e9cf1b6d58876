/*
 * Shows a non-cancelable not-found notice whose single OK button runs onPositive and then
 * dismisses. onPositive defaults to doing nothing, and the returned Disposable dismisses the
 * dialog when disposed.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.content.Context
import android.content.DialogInterface
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NotFoundDialog(
        private val context: Context,
        private val onPositive: (dialog: DialogInterface) -> Unit
                = { }
) {
    fun showNotFound(): Disposable {
        DialogUtils.DialogFactory(context).also {
            it.setTitle(R.string.dialog_not_found_title)
            it.setMessage(R.string.dialog_not_found_body)
            it.setCancelable(false)
            it.setPositiveButton(R.string.ok_label) { dialog, _ ->
                onPositive(dialog)
                dialog.dismiss()
            }
        }.show().also { dialog ->
            (context as? BaseActivity)?.themer?.tintDialogs(dialog)

            // This returns from inside also, so the Disposable refers to the dialog that is
            // actually on screen.
            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

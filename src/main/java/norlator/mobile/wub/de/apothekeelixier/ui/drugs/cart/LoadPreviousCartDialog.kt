/*
 * Asks the user whether to load the previous cart, and runs showPrevious only when they answer
 * yes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LoadPreviousCartDialog(
        private val context: Context,
        private val showPrevious: () -> Unit
) {
    fun show():Disposable {
        val dialog = context.styledAlertDialog()
                .setMessage(context.getString(R.string.preorder_load_previous_cart))
                .setNegativeButton(R.string.button_no, CancelClickListener)
                .setPositiveButton(R.string.button_yes) { _, _ -> showPrevious() }
                .create()

        (context as? BaseActivity)?.themer?.tintDialogs(dialog)

        dialog.show()

        // Disposing the returned handle dismisses the dialog, so the caller can tie the dialog to
        // a subscription's lifetime.
        return Disposables.fromAction { dialog.dismiss() }
    }
}

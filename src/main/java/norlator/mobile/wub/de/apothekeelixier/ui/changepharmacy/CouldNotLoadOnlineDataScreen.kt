/*
 * Shows a fixed title-and-message dialog with a single OK button, and hands the caller a
 * Disposable that closes it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CouldNotLoadOnlineDataScreen constructor(private val context: Context) {

    /**
     * Shows the dialog; disposing the result dismisses it.
     * */
    fun show(): Disposable {
        val dialogBuilder = DialogUtils.DialogFactory(context)
        dialogBuilder.setTitle(R.string.change_pharmacy_cannot_load_online_data_title)
        dialogBuilder.setMessage(R.string.change_pharmacy_cannot_load_online_data_message)
        // The empty handler adds no action of its own; pressing OK only closes the dialog.
        dialogBuilder.setPositiveButton(R.string.ok_label) { _, _ -> }
        val dialog = dialogBuilder.show()
        // Gives the caller control over the dialog's lifetime, so disposing the old result before
        // calling show() again leaves only one dialog open.
        return Disposables.fromAction { dialog.dismiss() }
    }
}

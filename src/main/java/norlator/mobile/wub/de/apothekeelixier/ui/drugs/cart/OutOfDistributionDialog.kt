/*
 * Shows a notice that an item is out of distribution and returns a handle that dismisses the
 * notice when disposed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class OutOfDistributionDialog(private val context: Context, private val themer: ThemeColorApplier) {

    /**
     * The dialog is not cancellable, so pressing OK is the only way to leave it, and that press is
     * when onPositive runs.
     */
    fun show(onPositive: () -> Unit = NoOpAction): Disposable {
        val dialog = context.styledAlertDialog()
                .setCancelable(false)
                .setTitle(R.string.drug_search_out_of_distribution_title)
                .setMessage(R.string.drug_search_out_of_distribution_message)
                .setPositiveButton(R.string.ok) { _, _ -> onPositive() }
                .show()

        // Tinting comes after show(), because show() here both creates and displays the dialog.
        themer.tintDialogs(dialog)

        return Disposables.fromAction { dialog.dismiss() }
    }

}

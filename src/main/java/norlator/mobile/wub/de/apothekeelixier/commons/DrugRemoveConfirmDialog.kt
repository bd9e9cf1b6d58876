/*
 * Asks the user to confirm deleting one or more drugs, and runs onPositive only when the delete
 * button is pressed. The wording depends on the item count and on whether reminders are attached.
 * showConfirmation builds and shows the dialog, tints it when the context is a BaseActivity, and
 * returns a Disposable that dismisses the dialog when disposed.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugRemoveConfirmDialog(
        private val context: Context,
        private val itemsCount: Int,
        private val hasReminder: Boolean,
        private val onPositive: (dialog: DialogInterface) -> Unit
) {
    private val resources = context.resources!!

    fun showConfirmation(): Disposable {
        // itemsCount both picks the plural form and fills the format argument, so with 3 items an
        // English locale picks the other form and inserts 3.
        val title = resources.getQuantityString(R.plurals.drug_remove_confirmation_title, itemsCount, itemsCount)
        val message = when (hasReminder) {
            true -> resources.getQuantityString(R.plurals.drug_remove_confirmation_message_with_reminders, itemsCount, itemsCount)
            false -> resources.getQuantityString(R.plurals.drug_remove_confirmation_message, itemsCount, itemsCount)
        }
        AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog).also {
            it.setTitle(title)
            it.setMessage(message)
            it.setNegativeButton(R.string.cancel_label, null)
            it.setPositiveButton(R.string.delete_label) { dialog, _ ->
                onPositive(dialog)
                dialog.dismiss()
            }
        }.show().also { dialog ->
            (context as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

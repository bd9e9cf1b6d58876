/*
 * Shows blocking dialogs after a data migration fails, offering either retry alone or retry plus
 * continue. Each show method displays its dialog at once and returns a Disposable whose disposal
 * dismisses it, so the caller decides when the dialog goes away. The continue button is added
 * through a private builder extension that closes the dialog before running its callback.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AvoMigrationProblemScreen(private val activity: AppCompatActivity) {
    /**
     * The dialog cannot be cancelled, so the retry button is the only way out of it.
     */
    fun showRetryDialog(@StringRes message: Int,
                        onRetry: () -> Unit): Disposable {
        val dialog = activity.styledAlertDialog()
                .setTitle(R.string.failure_avo_data_migration_title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.failure_avo_data_migration_btn_retry, DialogInterface.OnClickListener { _, _ -> onRetry() })
                .show()

        // RxJava runs a fromAction disposable's action only on the first dispose, so dismiss is
        // called at most once through this handle.
        return Disposables.fromAction { dialog.dismiss() }
    }

    fun showRetryOrContinueDialog(@StringRes message: Int,
                                  onRetry: () -> Unit,
                                  onContinue: () -> Unit): Disposable {
        val dialog = activity.styledAlertDialog()
                .setTitle(R.string.failure_avo_data_migration_title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.failure_avo_data_migration_btn_retry, DialogInterface.OnClickListener { _, _ -> onRetry() })
                .setContinueButton(onContinue)
                .show()

        return Disposables.fromAction { dialog.dismiss() }
    }
}

private fun AlertDialog.Builder.setContinueButton(onContinue: () -> Unit): AlertDialog.Builder {
    // The dialog is dismissed before onContinue runs, so it is already gone when the callback
    // moves the flow on.
    setPositiveButton(R.string.failure_avo_data_migration_btn_continue, DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()

        onContinue.invoke()
    })

    return this
}

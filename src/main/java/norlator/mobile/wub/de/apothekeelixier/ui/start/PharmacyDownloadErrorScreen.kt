/*
 * Shows a non-cancelable network error dialog for a failed pharmacy download, whose single button
 * runs the retry callback. It returns a Disposable that dismisses the dialog, so the caller can
 * remove it before showing another.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PharmacyDownloadErrorScreen(private val activity: AppCompatActivity) {
    fun showDownloadError(onPositive: () -> Unit): Disposable {

        val dialog = activity.styledAlertDialog().apply {
            setIcon(R.mipmap.ic_launcher)
            setMessage(R.string.pharmacy_download_network_error)
            setTitle(R.string.pharmacy_downlaod_network_error_title)
            // Without cancel, the back button cannot skip past the error, and retry is the only
            // way on.
            setCancelable(false)
            setPositiveButton(R.string.alert_dialog_retry, DialogInterface.OnClickListener { _, _ -> onPositive() })
        }.create()

        dialog.show()

        return Disposables.fromAction { dialog.dismiss() }
    }
}

/*
 * Tells the user that location services are needed and, on accept, opens the system location
 * settings screen, while declining goes to onNegative. The dialog is not cancelable, and the
 * returned Disposable dismisses it.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LocationSettingsDialog(
        private val activity: Activity,
        private val onNegative: (dialog: DialogInterface, which: Int) -> Unit
                = { _, _ -> }
) {
    fun showLocationSettings(): Disposable {
        DialogUtils.DialogFactory(activity).also {
            it.setTitle(R.string.dlg_location_needed_title)
            it.setCancelable(false)
            it.setMessage(R.string.dlg_location_needed_message)
            it.setNegativeButton(R.string.dlg_location_needed_dismiss_text,
                    onNegative)
            it.setPositiveButton(R.string.dlg_location_needed_accept_text)
            { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }.show().also { dialog ->
            (activity as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

/*
 * Explains why location is needed and, on OK, asks the system for the location permissions, while
 * the dismiss button forwards to onNegative. The dialog cannot be cancelled, and the returned
 * Disposable dismisses it.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LocationPermissionDialog(
        private val activity: Activity,
        private val permissions: Array<String> = LOCATION_PERMISSIONS,
        private val onNegative: (dialog: DialogInterface, which: Int) -> Unit
                = { _, _ -> }
) {
    fun showPermissionRationale(): Disposable {
        DialogUtils.DialogFactory(activity).also {
            it.setTitle(R.string.dlg_location_needed_title)
            it.setMessage(R.string.permission_location)
            it.setCancelable(false)
            it.setNegativeButton(R.string.dlg_location_needed_dismiss_text,
                    onNegative)
            it.setPositiveButton(R.string.ok_label) { _, _ ->
                ActivityCompat.requestPermissions(activity, permissions, 0)
            }
        }.show().also { dialog ->
            (activity as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }

    companion object {
        private val LOCATION_PERMISSIONS = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

/*
 * Offers to retry after the location could not be obtained: yes runs onPositive and no backs out
 * of the current screen. Both buttons dismiss the dialog themselves, and the returned Disposable
 * does the same for callers that are tearing down.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.app.Activity
import android.content.DialogInterface
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LocationRetryDialog(
        private val activity: Activity,
        private val onPositive: (dialog: DialogInterface) -> Unit
) {
    fun showLocationRetry(): Disposable {
        DialogUtils.DialogFactory(activity).also {
            it.setTitle(R.string.failed_to_acquire_the_location)
            it.setCancelable(false)
            it.setMessage(R.string.would_you_like_to_try_again)
            it.setNegativeButton(R.string.button_no) { dialog, _ ->
                activity.onBackPressed()
                dialog.dismiss()
            }
            it.setPositiveButton(R.string.button_yes) { dialog, _ ->
                onPositive(dialog)
                dialog.dismiss()
            }
        }.show().also { dialog ->
            (activity as? BaseActivity)?.themer?.tintDialogs(dialog)

            return Disposables.fromAction { dialog.dismiss() }
        }
    }
}

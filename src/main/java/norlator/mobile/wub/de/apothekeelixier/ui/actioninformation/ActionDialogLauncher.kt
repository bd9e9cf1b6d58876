/*
 * Shows the animated action dialog from an activity, with one public method per animation type,
 * and returns a Disposable whose disposal dismisses the dialog. A dismissal callback is registered
 * through FragmentUtils only when the caller passed one, and the lock and saved dialogs never pass
 * one. On phones, the basket variant skips the dialog and reports the dismissal at once.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.actioninformation

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ActionDialogLauncher(private val activity: AppCompatActivity, private val deviceType: DeviceType) {

    companion object {
        /**
         * This shared no-op is the default argument, so showDialog can tell by identity whether
         * the caller supplied a callback.
         */
        private val defaultOnDismiss: (Fragment?) -> Unit = {}
    }

    private fun showDialog(animationType: ActionDialogFragment.AnimationType,
                           @StringRes msg: Int,
                           onDismiss: (Fragment?) -> Unit = defaultOnDismiss
    ): Disposable {

        val fragment = ActionDialogFragment.Factory.newInstance(animationType, msg)

        val fm = activity.supportFragmentManager

        // This compares function objects by reference, so any lambda a caller passes, even an
        // empty one, differs from the default and is registered.
        if (onDismiss != defaultOnDismiss) {
            FragmentUtils.addFragment(fm, fragment, onDismiss)
        }

        // Every dialog uses the class name as its fragment tag.
        fragment.show(fm, ActionDialogFragment::class.java.name)

        return Disposables.fromAction {
            fragment.dismiss()
        }
    }

    /**
     *  Returns a Disposable, that dismisses the ActionDialogFragment. If the deviceType is Phone,
     *  no dialog is shown: an already disposed Disposable is returned and onDismiss(null) is
     *  called directly.
     */
    fun showDialogUnlessPhone(@StringRes msg: Int, onDismiss: (Fragment?) -> Unit): Disposable {
        return if (deviceType.isPhone()) {
            // The callback runs synchronously before this method returns, and gets null because no
            // fragment was created.
            Disposables.disposed().also {
                onDismiss(null)
            }
        } else {
            showDialog(ActionDialogFragment.AnimationType.BASKET, msg, onDismiss)
        }
    }

    fun showBellDialog(@StringRes msg: Int, onDismiss: (Fragment?) -> Unit): Disposable =
            showDialog(ActionDialogFragment.AnimationType.BELL, msg, onDismiss)

    fun showLockDialog(@StringRes msg: Int): Disposable =
            showDialog(ActionDialogFragment.AnimationType.LOCK, msg)

    fun showSavedToast(): Disposable =
            showDialog(ActionDialogFragment.AnimationType.TICK, R.string.settings_user_data_saved_toast)
}

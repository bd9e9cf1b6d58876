/*
 * Each call opens a new UpgradeAppDialog in the injected activity and returns a Disposable that
 * closes that dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.x

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.ui.upgrade.UpgradeAppDialog
import javax.inject.Inject

/** Shows the blocking upgrade dialog; disposing the result closes it. */
class UpgradeRequiredScreen @Inject constructor(private val activity: AppCompatActivity) {

    operator fun invoke(): Disposable {
        val dialog = UpgradeAppDialog()
        dialog.show(activity.supportFragmentManager, UpgradeAppDialog::class.java.name)
        // Dismissing with state loss allowed lets disposal work even after the activity has saved
        // its state, where a plain dismiss would throw.
        return Disposables.fromAction { dialog.dismissAllowingStateLoss() }
    }
}

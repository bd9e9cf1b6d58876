/*
 * Hands the activity's package name to ExternalAppLauncher, which opens the store entry. The
 * activity serves only as the source of that name.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.upgrade

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher
import javax.inject.Inject

/** Opens this app's entry in the Google Play Store. */
class GooglePlayNavigator @Inject constructor(
    private val activity: AppCompatActivity,
    private val externalAppLauncher: ExternalAppLauncher
) {

    fun open() {
        externalAppLauncher.openAppStore(activity.packageName)
    }
}

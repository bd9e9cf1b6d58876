/*
 * Opens the pharmacy search from the injected activity, passing the device type so that
 * PharmacySearchActivity.start can pick its variant.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import javax.inject.Inject

/** Opens the pharmacy search (the tablet variant on tablets). */
class PharmacySearchScreen @Inject constructor(
    private val activity: AppCompatActivity,
    private val deviceType: DeviceType
) {

    fun open() {
        PharmacySearchActivity.start(activity, deviceType)
    }
}

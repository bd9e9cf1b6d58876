/*
 * Starts a map app searching for the pharmacy and records a tracking event only when an app took
 * the request; without one it shows a toast.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import javax.inject.Inject

/** Shows the pharmacy's address in a map app and tracks it. */
class TrackedOpenPharmacyNavigation @Inject constructor(
    private val activity: AppCompatActivity,
    private val trackingManager: TrackingManager
) {

    fun navigate(pharmacy: PharmacyDetails): Boolean {
        // Name and address are joined, for example "Name, Street 1, Town", then URL-encoded to
        // form the search text.
        val query = Uri.encode("${pharmacy.name}, ${pharmacy.addressString}")
        return try {
            // A geo URI with coordinates 0,0 and a q parameter asks the map app to search for the
            // text instead of showing a point.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$query")))
            // Reached only when startActivity did not throw, so only real openings are tracked.
            trackingManager.trackPharmacyMapOpened()
            true
        } catch (e: ActivityNotFoundException) {
            // No app handles geo URIs: the user is told, nothing is tracked and the caller gets
            // false.
            Toast.makeText(activity, R.string.feature_not_available, Toast.LENGTH_LONG).show()
            false
        }
    }
}

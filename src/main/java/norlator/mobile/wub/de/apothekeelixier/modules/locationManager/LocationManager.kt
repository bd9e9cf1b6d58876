/*
 * Reports whether device location is switched on, whether fine or coarse permission is granted,
 * and the newest last-known position across the enabled providers. It never requests location
 * updates, so it returns only what the providers already hold. It fetches the platform service
 * again on each access.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.locationManager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import javax.inject.Inject

/** The device's location services: whether they are on, and the last position they know. */
class LocationManager @Inject constructor(private val context: Application) {

    /**
     * as? gives null instead of throwing when the service is missing or of another type.
     */
    private val systemLocationManager: android.location.LocationManager?
        get() = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager

    val isLocationEnabled: Boolean
        get() = systemLocationManager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

    /**
     * Either permission is enough.
     */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The newest position any provider knows; null without permission or position. */
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(): Location? {
        val manager = systemLocationManager ?: return null
        // Checked because getLastKnownLocation needs a location permission; this check is why the
        // lint warning is suppressed.
        if (!hasLocationPermission()) return null
        // Providers without a position are dropped, and the one with the largest time wins: times
        // 1000 and 2000 pick 2000. With no positions the result is null.
        return manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }
}

/*
 * Builds and starts implicit intents for maps, the phone dialer and the app store from the held
 * context. Each method handles a missing target app differently. dialPhone checks resolution first
 * and shows a toast. openMap catches any throwable and passes it to the caller's callback.
 * openAppStore retries with the web URL when the market scheme has no handler. createMapIntent
 * pins the intent to the Google Maps package, so other map apps are not offered.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Simple helper functions to launch external apps.
 */
class ExternalAppLauncher(private val context: Context) {

    fun createMapIntent(latitude: Double, longitude: Double, name: String, mode: TravelMode = TravelMode.DRIVE): Intent {
        return Intent(Intent.ACTION_VIEW)
                .setData(buildMapUri(latitude, longitude, name, mode))
                .setPackage("com.google.android.apps.maps")
    }

    private fun buildMapUri(latitude: Double, longitude: Double, name: String, mode: TravelMode): Uri {
        // For (52.1, 7.9, "Apo Elix", WALK) this gives geo:52.1,7.9?q=52.1,7.9
        // (Apo%20Elix)&mode=w. Only the name is encoded; the space before the parenthesis stays
        // raw.
        return Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude
                + " (" + Uri.encode(name) + ")" + "&mode=" + mode.value)
    }

    @Suppress("unused")
    fun createDialIntent(phone: String): Intent {
        return Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse("tel:$phone"))
    }

    fun dialPhone(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val uriString = String.format("tel:%s", phoneNumber)
        intent.data = Uri.parse(uriString)
        // resolveActivity returns null when nothing handles ACTION_DIAL, so the toast replaces an
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, context.getString(R.string.launch_phone_app_not_installed),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens Google Maps at the given coordinates, labelled with the given name.
     */
    fun openMap(latitude: Double, longitude: Double, name: String, mode: TravelMode = TravelMode.DRIVE, onError: (Throwable) -> Unit) {
        try {
            ContextCompat.startActivity(context, createMapIntent(latitude, longitude, name, mode), null)
        } catch (exp: Throwable) {
            // The caller's callback runs before the debug log, and this happens for any throwable,
            // not only a missing maps app.
            onError(exp)
            AppLog.d(this, "No map app installed")
        }
    }

    /**
     * Opens the store page of the given app, falling back to the web page.
     */
    fun openAppStore(appId: String) {
        try {
            context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId")))
        }
    }

    /**
     * Travel mode added to the map URI.
     */
    enum class TravelMode(val value: String) {
        /**
         * The single letter is appended as the mode query parameter in buildMapUri.
         */
        DRIVE("d"),
        WALK("w"),
        BIKE("b")
    }
}

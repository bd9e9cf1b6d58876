/*
 * Supplies drawables for markers. The bubble mask and shadow are fetched from resources on every
 * call, while icons read from the app's assets are stored in a map keyed by asset path, so a
 * decoded icon is not read again.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.io.IOException

/**
 * Keeps marker icons as raw drawables
 */
internal class MarkerIconCache(private val context: Context) {

    private val iconCache = LinkedHashMap<String, Drawable>()

    /**
     * The !! makes a missing resource throw instead of returning null. The result is not stored in
     * iconCache.
     */
    fun bubbleMask(): Drawable = ContextCompat.getDrawable(
        context, R.drawable.amu_bubble_mask
    )!!

    fun bubbleShadow(): Drawable = ContextCompat.getDrawable(
        context, R.drawable.amu_bubble_shadow
    )!!

    /**
     * Returns null for an empty name or when the asset cannot be opened. A failed load is not
     * cached, so the next call with the same name tries again.
     */
    fun loadMarkerIcon(iconImage: String): Drawable? {
        if (iconImage.isNotEmpty() && iconCache[iconImage] == null) {
            try {
                context.assets.open(iconImage).use {
                    // The use block closes the asset stream after decoding, even if decoding
                    // throws.
                    iconCache[iconImage] = Drawable.createFromStream(it, null)
                }
            } catch (error: IOException) {
                AppLog.d(this, "Could not load marker image for $iconImage")
            }
        }

        return iconCache[iconImage]
    }

}

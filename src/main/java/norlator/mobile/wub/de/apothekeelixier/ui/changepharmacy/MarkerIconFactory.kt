/*
 * Produces bitmap descriptors for Google Maps pharmacy markers and cluster markers. It inflates a
 * small layout, renders it through a single lazily created IconGenerator, and stores each result
 * in a map keyed by a string. createPharmacyIcon derives an asset path and a gray flag from the
 * item, then hands off to createMarkerIcon. The shared generator's content view and background are
 * reset before every makeIcon call, so each icon depends only on its own settings. The anchor
 * getters read that same shared generator.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.maps.android.ui.IconGenerator
import norlator.mobile.wub.de.apothekeelixier.commons.CartCountFormatter
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Creates map marker icons to be used with Google maps.
 *
 * Additionally, it caches the created icons.
 */
internal class MarkerIconFactory(
    private val appContext: Context,
    private val drawablesCache: MarkerIconCache,
    private val bubbleFactory: MarkerFactory
) {

    /** [IconGenerator] is used to convert from android views to bitmaps of markers. */
    private val iconGenerator = lazy {

        // Created on first use, so no generator exists until an icon or anchor is requested.
        IconGenerator(appContext)
    }

    /** Caches the final result of the [MarkerIconFactory]. */
    private val iconCache = mutableMapOf<String, BitmapDescriptor>()

    fun getIconAnchorU(): Float {
        return getIconGenerator().anchorU
    }

    fun getIconAnchorV(): Float {
        return getIconGenerator().anchorV
    }

    fun createPharmacyIcon(pharmacySearch: PharmacyItem): BitmapDescriptor {
        val icon = when (pharmacySearch) {
            is PharmacySearchEntry -> {
                val search = pharmacySearch.pharmacy
                // Only a PharmacySearchEntry with a non-empty cooperationId gets an asset path.
                // Every other case passes null, which createMarkerIcon caches under "default".
                if (search.cooperationId.isNotEmpty()) {
                    "cooperations/${search.cooperationId}/icon_auswahl.png"
                } else {
                    null
                }
            }
            else -> null
        }

        // Gray is true when the pharmacy has no app subscription. Items that are not search
        // entries are never gray.
        val gray = (pharmacySearch as? PharmacySearchEntry)?.let {
            !it.pharmacy.hasAppSubscription
        } ?: false

        return createMarkerIcon(icon, gray)
    }

    fun createClusterIcon(text: String): BitmapDescriptor {
        // Cluster icons are cached by their label alone and drawn without a bubble background. A
        // label such as "12" is rendered only once.
        return getOrCreateIcon(text) {
            getIconGenerator().setContentView(createClusterView(text))
            getIconGenerator().setBackground(null)
            BitmapDescriptorFactory.fromBitmap(getIconGenerator().makeIcon())
        }
    }

    fun createMarkerIcon(icon: String?, coloredBackground: Boolean): BitmapDescriptor {
        // The key combines the icon and the flag, for example a null icon with true gives
        // "default:gray=true". This keeps colored and plain variants of the same icon apart.
        return getOrCreateIcon((icon ?: "default") + ":gray=" + coloredBackground) {
            getIconGenerator().setContentView(createSmallMarkerView(icon))
            getIconGenerator().setBackground(selectBubble(coloredBackground))
            BitmapDescriptorFactory.fromBitmap(getIconGenerator().makeIcon())
        }
    }

    /**
     * True selects the colored marker background; false selects the plain bubble.
     */
    private fun selectBubble(coloredBackground: Boolean): BaseMarker {
        return if (coloredBackground) {
            bubbleFactory.createColoredMarker()
        } else {
            bubbleFactory.createBubbleMarker()
        }
    }

    private fun createClusterView(text: String): View =
        getInflater().inflate(R.layout.cluster_marker, null, false).apply {
            // If the layout has no clusterText view, the view is returned without text.
            findViewById<TextView>(R.id.clusterText)?.text = text
        }

    private fun getOrCreateIcon(
        iconKey: String,
        factory: (String) -> BitmapDescriptor
    ): BitmapDescriptor {
        // All marker and cluster descriptors share iconCache; the factory is only run when this
        // lookup asks for a new value.
        return CartCountFormatter.getOrCreate(iconCache, iconKey, true, factory)
    }

    private fun getIconGenerator(): IconGenerator = iconGenerator.value

    /** Needs a [LayoutInflater] to create the icon view. */
    private fun getInflater(): LayoutInflater {
        return LayoutInflater.from(appContext)
    }

    private fun createSmallMarkerView(icon: String?): View =
        getInflater().inflate(R.layout.marker_small, null, false).apply {
            // A null icon is passed as an empty string. If no drawable comes back, the image
            // defined in the layout stays.
            val markerImage = drawablesCache.loadMarkerIcon(icon.orEmpty())

            if (markerImage != null) {
                findViewById<ImageView>(R.id.markerIcon).setImageDrawable(markerImage)
            }
        }
}

/*
 * Builds marker objects from the cache's bubble shadow and mask drawables. The colored variant,
 * returned as a BaseMarker, also receives the widget_secondary color, which is resolved through
 * the context on each call.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import androidx.core.content.ContextCompat
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class MarkerFactory(
    private val cache: MarkerIconCache,
    private val context: Context
) {

    fun createBubbleMarker(): BaseMarker {
        return BaseMarker(cache.bubbleShadow(), cache.bubbleMask())
    }

    fun createColoredMarker(): BaseMarker {
        return ColoredMarker(
            cache.bubbleShadow(),
            cache.bubbleMask(),
            ContextCompat.getColor(context, R.color.widget_secondary)
        )
    }
}

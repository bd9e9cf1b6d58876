package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context

/** A marker icon factory with its own icon cache and bubbles, for the maps of one screen. */
internal fun createMarkerIconFactory(context: Context): MarkerIconFactory {
    val cache = MarkerIconCache(context)
    return MarkerIconFactory(context, cache, MarkerFactory(cache, context))
}

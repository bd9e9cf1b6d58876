package norlator.mobile.wub.de.apothekeelixier.cache

import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences

/** A text kept in the app preferences under [cacheKey]; [errorMessage] stands in while none is there. */
open class CacheBase(
    private val cacheKey: String,
    private val appPreferences: AppPreferences,
    private val errorMessage: String
) {
    var cachedText: String
        get() = appPreferences.getString(cacheKey) ?: errorMessage
        set(value) = appPreferences.putString(cacheKey, value)
}

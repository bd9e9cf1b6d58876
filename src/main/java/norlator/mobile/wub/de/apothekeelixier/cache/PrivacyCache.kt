/*
 * Sets up a CacheBase under the privacy cache key, passing the localized failed_to_get_data string
 * as its third argument.
 */
package norlator.mobile.wub.de.apothekeelixier.cache

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PrivacyCache(appPreferences: AppPreferences, context: Context)
    : CacheBase("PRIVACY_CACHE_KEY", appPreferences, context.getString(R.string.failed_to_get_data))

/*
 * Reads the bundled cooperations JSON asset once, on first lookup, into a CustomerCooperationsInfo
 * using the Moshi adapter. Every lookup then uses that one parsed result: a cooperation by
 * reference key, or reference keys by customer number. If reading fails with an IOException, the
 * result is null. Lookups then return null, and the defaults become an empty list.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.cooperations

import android.content.res.AssetManager
import com.squareup.moshi.JsonAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import java.io.IOException
import java.io.InputStreamReader

class CustomerCooperations(private val customerCooperationsInfoAdapter: JsonAdapter<CustomerCooperationsInfo>,
                           private val assetsManager: AssetManager) {

    /**
     * Kotlin's default lazy is synchronized and stores whatever the block returns, including null,
     * so a failed read is not retried.
     */
    private val infoLazy = lazy {
        return@lazy try {
            assetsManager.open("cooperations/avo-cooperations.json").use {
                customerCooperationsInfoAdapter.fromJson(InputStreamReader(it, Charsets.UTF_8).readText())
            }
        } catch (e: IOException) {
            AppLog.e(this, "Exception while parsing cooperation mapping", e)
            null
        }
    }

    /**
     * Null when the asset failed to load; an empty list when it parsed but had no mappings.
     */
    private fun loadMappings() = infoLazy.value?.let { it.mappings ?: emptyList() }

    /** The cooperation with this reference key; null when the asset has none. */
    fun findCooperation(referenceKey: String): CooperationInfo? =
        infoLazy.value?.cooperations?.find { it.referenceKey == referenceKey }

    /**
     * Returns the first mapping whose customer number matches. Null if the asset failed, nothing
     * matches, or that mapping has no referenceKeys.
     */
    fun findReferenceKeys(customerNumber: String): List<String>? {
        return loadMappings()?.find { it.customerNumber == customerNumber }?.referenceKeys
    }

    /**
     * Every null case from findReferenceKeys becomes an empty list here.
     */
    fun getDefaultReferenceKeys(): List<String> = findReferenceKeys(DEFAULTS_CUSTOMER_ID) ?: emptyList()

    companion object {
        // customer whose reference keys are used as the defaults
        private const val DEFAULTS_CUSTOMER_ID = "1358845"
    }
}

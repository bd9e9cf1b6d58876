package norlator.mobile.wub.de.apothekeelixier.commons

/** Small helpers for counts, ids and cached values. */
object CartCountFormatter {

    /** A recorded fragment transaction id; 0 (nothing recorded yet) and negative ids are none. */
    @JvmStatic
    fun isValid(transactionId: Int): Boolean = transactionId > 0

    @JvmStatic
    fun hasItems(count: Int?): Boolean = valueOrZero(count) > 0

    @JvmStatic
    fun valueOrZero(count: Int?): Int = count ?: 0

    /** The value cached under [key], made by [factory] and kept when missing; [useCache] false always makes a new one. */
    @JvmStatic
    fun <V> getOrCreate(cache: MutableMap<String, V>, key: String, useCache: Boolean, factory: (String) -> V): V =
        if (useCache) cache.getOrPut(key) { factory(key) } else factory(key)
}

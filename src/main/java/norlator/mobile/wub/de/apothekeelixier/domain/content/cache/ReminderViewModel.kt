/*
 * Serves the imprint and privacy texts of the chosen pharmacy. Each text is fetched from the
 * server once and then kept in memory for the process; a failed fetch falls back to the text last
 * stored in that key's cache.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.content.cache

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.cache.CacheBase
import norlator.mobile.wub.de.apothekeelixier.cache.ImprintCache
import norlator.mobile.wub.de.apothekeelixier.cache.PrivacyCache
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.ui.legal.ContentKeys
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalTextService
import javax.inject.Inject

/**
 * The simple content manager: the legal texts of the chosen pharmacy from the server, kept for the rest of the
 * process; without the server the text of its cache stands in.
 */
class ReminderViewModel @Inject constructor(
    private val service: LegalTextService,
    private val pharmacyManager: PharmacyManager,
    private val imprintCache: ImprintCache,
    private val privacyCache: PrivacyCache
) {

    private val loaded = mutableMapOf<ContentKeys, String>()

    /**
     * defer postpones the lookup to each subscription, so the customer number is read then, and a
     * text loaded by an earlier subscription is reused.
     */
    fun getContent(key: ContentKeys): Single<String> = Single.defer {
        val known = synchronized(loaded) { loaded[key] }
        if (known != null) {
            Single.just(known)
        } else {
            // The cache write sits before onErrorReturn, so an error thrown by it also yields the
            // cached text.
            service.getContent(pharmacyManager.pharmacySetup.customerNumber, key.name)
                .map { it.html }
                .doOnSuccess { html -> synchronized(loaded) { loaded[key] = html } }
                .doOnSuccess { html -> cacheOf(key).cachedText = html }
                .onErrorReturn { cacheOf(key).cachedText }
        }
    }

    /**
     * There is no else branch, so a new ContentKeys value fails to compile until it gets a cache
     * here.
     */
    private fun cacheOf(key: ContentKeys): CacheBase = when (key) {
        ContentKeys.IMPRINT -> imprintCache
        ContentKeys.PRIVACY -> privacyCache
    }
}

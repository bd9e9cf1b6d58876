/*
 * Fetches the AR patterns from the server and writes them into ArPatternStore as a side effect,
 * completing without a value. unscheduledStream holds that work without threading. start wraps it
 * with applySchedulers for callers that subscribe directly.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar.merge

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.UnscheduledCompletable0
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.ar.business.ArPatternStore
import norlator.mobile.wub.de.apothekeelixier.modules.ar.endpoints.ArService

/** Loads the AR patterns from the server into the store the scanner reads. */
class DownloadPatternsUseCase(
    private val arService: ArService,
    private val patternStore: ArPatternStore
) : UnscheduledCompletable0 {

    /**
     * The store is written only when getPatterns succeeds. On an error the previous patterns stay
     * and the error reaches the subscriber.
     */
    override fun unscheduledStream(): Completable =
        arService.getPatterns()
            .doOnSuccess { patternStore.patterns = it }
            .ignoreElement()

    fun start(): Completable = unscheduledStream().applySchedulers()
}

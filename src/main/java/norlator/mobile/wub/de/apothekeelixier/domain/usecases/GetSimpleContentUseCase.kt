/*
 * Passes the requested key straight to the injected content manager and returns its Single
 * unchanged.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.domain.content.cache.ReminderViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.legal.ContentKeys
import javax.inject.Inject

/** The HTML of one legal text of the chosen pharmacy. */
class GetSimpleContentUseCase @Inject constructor(
    private val simpleContentManager: ReminderViewModel
) : IoMainSingle<String, ContentKeys> {

    /**
     * There is no caching or mapping here: emissions and errors come from getContent as they are.
     */
    override fun unscheduledStream(param: ContentKeys): Single<String> = simpleContentManager.getContent(param)
}

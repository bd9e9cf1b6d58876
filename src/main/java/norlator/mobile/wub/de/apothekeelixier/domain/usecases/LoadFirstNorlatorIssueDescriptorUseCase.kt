/*
 * Reuses the issue list, including its cache, and keeps only its head.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import javax.inject.Inject

/** The newest issue of the kiosk. */
class LoadFirstNorlatorIssueDescriptorUseCase @Inject constructor(
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase
) : IoMainSingle0<IssueDescriptor> {

    /**
     * An empty list fails the Single with NoSuchElementException.
     */
    override fun unscheduledStream(): Single<IssueDescriptor> =
        getIssueDescriptorsUseCase.unscheduledStream().firstOrError()
}

/*
 * Writes the whole descriptor, inserting it when its id is unknown and overwriting it otherwise;
 * the cached issue list is not cleared here.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.IssueDatabase
import javax.inject.Inject

/** Stores an issue's flags (shown, downloaded, last opened). */
class SaveIssueDescriptorUseCase @Inject constructor(
    private val issueDatabase: IssueDatabase
) : IoMainCompletable<IssueDescriptor> {

    /**
     * Runs on subscribe; any database error fails the Completable.
     */
    override fun unscheduledStream(param: IssueDescriptor): Completable =
        Completable.fromAction { issueDatabase.issueDescriptors.createOrUpdate(param) }
}

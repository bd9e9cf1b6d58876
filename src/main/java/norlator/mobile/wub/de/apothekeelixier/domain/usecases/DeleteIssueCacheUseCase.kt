/*
 * Walks every stored issue descriptor, removes its files and resets its download flag, then drops
 * the issue list cache so the next load reads the database again.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import android.app.Application
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.IssueDatabase
import javax.inject.Inject

/** Deletes every downloaded issue (archive and unpacked folder) and marks the issues as not downloaded. */
class DeleteIssueCacheUseCase @Inject constructor(
    private val application: Application,
    private val issueDatabase: IssueDatabase,
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase
) {

    /**
     * All the work runs in one action on subscribe; an exception on any issue stops the loop and
     * fails the Completable.
     */
    fun unscheduledStream(): Completable = Completable.fromAction {
        val dao = issueDatabase.issueDescriptors
        for (issue in dao.queryForAll()) {
            issue.getTgzFile(application).delete()
            issue.getIssueDirectory(application).deleteRecursively()
            issue.isFlgDownloadComplete = false
            // Persists the reset flag so the list shows the issue as not downloaded.
            dao.update(issue)
        }
        // Cleared last, after the database holds the reset flags.
        getIssueDescriptorsUseCase.clearCache()
    }

    fun start(): Completable = unscheduledStream().applySchedulers()
}

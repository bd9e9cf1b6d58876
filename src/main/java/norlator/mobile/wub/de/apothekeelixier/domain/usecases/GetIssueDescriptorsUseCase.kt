package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import android.app.Application
import android.app.NotificationManager
import io.reactivex.Flowable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueNotifier
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.IssueDatabase
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The kiosk's issues, newest first: the server's list, each issue with what the database remembers of it (shown,
 * downloaded, last opened); new issues are stored, and once the database knows issues, a new one is notified. The list
 * is kept until [clearCache].
 */
@Singleton
class GetIssueDescriptorsUseCase @Inject constructor(
    private val issueService: IssueService,
    private val issueDatabase: IssueDatabase,
    application: Application
) {

    private val issueNotifier = IssueNotifier(application.getSystemService(NotificationManager::class.java), application)

    @Volatile
    private var cache: List<IssueDescriptor>? = null

    fun unscheduledStream(): Flowable<IssueDescriptor> =
        Single.defer { cache?.let { Single.just(it) } ?: loadIssues() }
            .flattenAsFlowable { it }

    fun start(): Flowable<IssueDescriptor> = unscheduledStream().applySchedulers()

    /** The next [start] asks the server again. */
    fun clearCache() {
        cache = null
    }

    private fun loadIssues(): Single<List<IssueDescriptor>> =
        issueService.getIssues()
            .map { issues ->
                synchronized(this) {
                    val dao = issueDatabase.issueDescriptors
                    val newIssues = issues.filter { issue -> issue.issueId?.let { dao.idExists(it) } == false }
                    val firstList = dao.countOf() == 0L
                    issues.map { remembered(it) }.also { if (!firstList) issueNotifier.showNewIssueNotification(newIssues) }
                }
            }
            .doOnSuccess { cache = it }

    private fun remembered(issue: IssueDescriptor): IssueDescriptor {
        val dao = issueDatabase.issueDescriptors
        val stored = issue.issueId?.let { dao.queryForId(it) }
        return if (stored != null) {
            stored.format = issue.format
            stored.resolution = issue.resolution
            stored
        } else {
            dao.create(issue)
            issue
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.viewpager.widget.ViewPager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AudioPlaybackState
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.SaveIssueDescriptorUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.FetchSessionStatus
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptorDebug
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition
import norlator.mobile.wub.de.apothekeelixier.modules.tableofcontents.domain.TableOfContentItem
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import java.util.LinkedList
import javax.inject.Inject

/**
 * The open issue of the reader: loads it (progress in [fetchStatus]), keeps the article shown, the count of new
 * issues, whether audio plays, and feeds the table of contents.
 */
class IssueViewModel @Inject constructor(
    private val issueLoader: IssueLoader,
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase,
    private val saveIssueDescriptorUseCase: SaveIssueDescriptorUseCase,
    private val audioPlaybackState: AudioPlaybackState,
    private val navigationController: ArticleNavigationController
) {

    /** Every status reaches the observer, also those set before the screen started. */
    val fetchStatus: LiveEvent<FetchSessionStatus> = QueuedLiveEvent()
    val positionSelected = LiveEvent<NorlatorPosition>()
    val newIssueCount = LiveEvent<Int>()

    private val loadingData = MutableLiveData<Boolean>()
    val loadingState: LiveData<Boolean> get() = loadingData

    private val audioPlayingData = MutableLiveData<Boolean>()
    val audioPlaying: LiveData<Boolean> get() = audioPlayingData

    var articleCount: Int = 0
        private set

    var currentPosition: Int = 0
        private set

    val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            currentPosition = position
            // Each item of the pager is the first page of its article.
            navigationController.pageChangeListener(position).onPageSelected(0)
        }
    }

    /** One item per article of the open issue: its title and page thumbnails. */
    val tocSelection: IoMainObservable0<TableOfContentItem> = object : IoMainObservable0<TableOfContentItem> {
        override fun unscheduledStream(): Observable<TableOfContentItem> = Observable.defer {
            val articles = issueLoader.content?.articles.orEmpty()
            Observable.fromIterable(articles.mapIndexed { index, article ->
                TableOfContentItem(index, article.title, article.pages.mapNotNull { it.thumbnailPath })
            })
        }
    }

    private var descriptor: IssueDescriptor? = null
    private val disposables = CompositeDisposable()

    fun restoreState(savedInstanceState: Bundle?) {
        currentPosition = savedInstanceState?.getInt(POSITION_KEY, 0) ?: 0
    }

    fun saveState(outState: Bundle) {
        outState.putInt(POSITION_KEY, currentPosition)
    }

    /** Takes [issue] as the open issue: marks it shown and opened now, and counts the other new issues. */
    fun loadIssue(issue: IssueDescriptor) {
        descriptor = issue
        remember(issue)

        audioPlaybackState.start()
            .subscribe({ audioPlayingData.value = it }, ErrorConsumer("Audio state"))
            .addTo(disposables)

        getIssueDescriptorsUseCase.start()
            .filter { it.issueId != issue.issueId && it.isNewIssue() }
            .count()
            .subscribe({ newIssueCount.value = it.toInt() }, ErrorConsumer("Could not count the new issues"))
            .addTo(disposables)
    }

    /** Opens the issue given to [loadIssue]: unpacks and reads it off the main thread. */
    fun startLoading() {
        val issue = descriptor ?: return
        loadingData.value = true
        issueLoader.fetch(issue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ status ->
                when (status) {
                    is FetchSessionStatus.ArticleIssueManifest -> {
                        articleCount = issueLoader.content?.articles?.size ?: 0
                        if (currentPosition >= articleCount) currentPosition = 0
                    }
                    is FetchSessionStatus.Done, is FetchSessionStatus.Error -> {
                        loadingData.value = false
                        if (status is FetchSessionStatus.Done) remember(issue)
                    }
                    else -> {
                    }
                }
                fetchStatus.value = status
            }, ErrorConsumer("Could not open the issue"))
            .addTo(disposables)
    }

    /** The screen is shown again: the issue counts as opened now. */
    fun resumeIssue(issue: IssueDescriptor) {
        descriptor = issue
        remember(issue)
    }

    /** Shows the article of [position]. */
    fun selectPosition(position: NorlatorPosition) {
        currentPosition = position.articlePosition
        positionSelected.value = position
    }

    /** Stops loading and listening; the screen is gone. */
    fun clear() {
        disposables.clear()
    }

    /** Stores the issue's flags; debug issues (picked files, URLs) are not kept. */
    private fun remember(issue: IssueDescriptor) {
        if (issue is IssueDescriptorDebug) return
        issue.setShown()
        issue.lastOpened = DateTimeUtils.toDate(Instant.now())
        saveIssueDescriptorUseCase.start(issue)
            .subscribe({}, ErrorConsumer("Could not save the issue"))
            .addTo(disposables)
    }

    /** Values set while no observer is started wait, and then reach it one by one. */
    private class QueuedLiveEvent<T> : LiveEvent<T>() {
        private val waiting = LinkedList<T?>()
        private val handler = Handler(Looper.getMainLooper())

        override fun setValue(value: T?) {
            if (hasActiveObservers() && waiting.isEmpty()) super.setValue(value) else waiting.add(value)
        }

        override fun onActive() {
            super.onActive()
            handler.post(::deliverNext)
        }

        private fun deliverNext() {
            if (!hasActiveObservers() || waiting.isEmpty()) return
            super.setValue(waiting.removeFirst())
            handler.post(::deliverNext)
        }
    }

    private companion object {
        const val POSITION_KEY = "issue_position"
    }
}

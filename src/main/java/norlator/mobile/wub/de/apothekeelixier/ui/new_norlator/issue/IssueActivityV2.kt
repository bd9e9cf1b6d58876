/*
 * Shows an issue passed in the intent: the view model loads it, and when its manifest status
 * arrives IssueScreensAdapter fills the pager. The view model holds the loading flag, fetch
 * statuses, current page and audio state. The adapter and the view model each get a page change
 * listener. The WidgetController attached here carries page events to the widgets until onDestroy
 * detaches it. Open it through start, which puts in the descriptor extra that onCreate requires.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.issue

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.FetchSessionStatus
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.ExtViewPager
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The issue reader built on the new page widgets: every page of the issue in one full-screen pager. */
class IssueActivityV2 : BaseActivity() {

    @Inject
    lateinit var issueViewModel: IssueViewModel

    @Inject
    lateinit var issueLoader: IssueLoader

    @Inject
    lateinit var widgetController: WidgetController

    @Inject
    lateinit var screensAdapter: IssueScreensAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_v2)
        // Attached before any page is built, so the adapter's page events reach the widgets.
        widgetController.attach(this)
        // Restored before loading, so currentPosition read in the manifest branch is the page
        // saved by onSaveInstanceState.
        issueViewModel.restoreState(savedInstanceState)

        val pager = findViewById<ExtViewPager>(R.id.pager)
        val loadingView = findViewById<View>(R.id.loading_view)

        issueViewModel.loadingState.observe(this, Observer { loadingView.setVisible(it) })
        // Observers are registered before loadIssue and startLoading below. Started and Done raise
        // and lower the idling counter as a pair around a fetch.
        issueViewModel.fetchStatus.observeEvent(this) { status ->
            when (status) {
                is FetchSessionStatus.Started -> incrementIdling()
                is FetchSessionStatus.Done -> decrementIdling()
                is FetchSessionStatus.ArticleIssueManifest -> {
                    // Requires the loader to hold the content once the manifest status arrives.
                    screensAdapter.setIssue(issueLoader.content!!)
                    pager.adapter = screensAdapter
                    // Added before currentItem is set. Restoring, for example, page 4 on a fresh
                    // adapter changes the pager from 0 to 4, which fires onPageSelected and
                    // resumes page 4's widgets.
                    pager.addOnPageChangeListener(screensAdapter.pageChangeListener)
                    pager.currentItem = issueViewModel.currentPosition
                    // Added after the restore, so the restore itself is not passed to the view
                    // model as a page change.
                    pager.addOnPageChangeListener(issueViewModel.pageChangeListener)
                    // Covers a restored page 0, where no selection event fires; when the listener
                    // already reported the page, pageShown ignores this repeat.
                    screensAdapter.pageShown(pager.currentItem)
                }
                is FetchSessionStatus.Error -> {
                    Toast.makeText(this, R.string.cannot_open_norlator_issue, Toast.LENGTH_SHORT).show()
                    // A failed fetch closes the reader.
                    finish()
                }
                else -> {
                }
            }
        }

        // Requires the extra that start puts into the intent.
        issueViewModel.loadIssue(intent.getParcelableExtra(DESCRIPTOR_KEY)!!)
        issueViewModel.startLoading()
    }

    override fun onPause() {
        if (issueViewModel.audioPlaying.value == true) {
            // Leaving the reader stops audio started on one of its pages.
            NorlatorAudioService.stopPlayback(this)
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        issueViewModel.saveState(outState)
    }

    override fun onDestroy() {
        // Clearing the adapter makes the pager destroy its pages, which sends ON_DESTROY_VIEW
        // while the controller is still attached and lets page widgets end their subscriptions.
        findViewById<ExtViewPager>(R.id.pager).adapter = null
        widgetController.detach(this)
        NorlatorAudioService.unbind(this, null)
        issueViewModel.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * The same key is written by start and read in onCreate.
         */
        private const val DESCRIPTOR_KEY = "iss_descriptor"

        @JvmStatic
        fun start(activity: Activity, issue: IssueDescriptor) {
            activity.startActivity(Intent(activity, IssueActivityV2::class.java).putExtra(DESCRIPTOR_KEY, issue))
        }
    }
}

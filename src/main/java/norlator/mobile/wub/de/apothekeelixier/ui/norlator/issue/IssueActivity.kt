/*
 * Hosts the issue reader and forwards each lifecycle step and every touch to an IssueController
 * built in onCreate from the injected view model, widget controller and pager adapter. The
 * controller has to exist before onResume, onPause, onSaveInstanceState or onDestroy run, which
 * creating it in onCreate ensures. The companion builds the launching intent, which carries the
 * issue descriptor and a flag about opening the drawer automatically.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage.ArticlePageAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject

/** The issue reader: hosts the [IssueController], which sets the layout and shows the issue of the intent. */
class IssueActivity : BaseActivity() {

    @Inject
    lateinit var issueViewModel: IssueViewModel

    @Inject
    lateinit var widgetController: WidgetController

    @Inject
    lateinit var articlePageAdapter: ArticlePageAdapter

    private lateinit var issueController: IssueController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The injected lateinit fields are read here, so they must be set by the time
        // super.onCreate returns; the controller lives as long as this activity instance.
        issueController = IssueController(this, issueViewModel, widgetController, articlePageAdapter)
        issueController.initialize(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        issueController.resumeView()
    }

    override fun onPause() {
        // Audio is stopped before super.onPause, so it does not keep playing while the reader is
        // hidden.
        issueController.stopAudioIfPlaying()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        issueController.saveState(outState)
    }

    override fun onDestroy() {
        // The controller is released first; then the view model's subscriptions are cleared, which
        // stops loading and listening for this screen.
        issueController.release()
        issueViewModel.clear()
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Double taps anywhere open the table of contents; the touch goes on to the pages as well.
        issueController.handleTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val DESCRIPTOR_KEY = "iss_descriptor"
        private const val DISABLE_AUTO_OPEN_DRAWER_KEY = "disable_autoopen_drawer"

        @JvmStatic
        fun createIntent(context: Context, issue: IssueDescriptor, disableAutoOpenDrawer: Boolean): Intent =
            Intent(context, IssueActivity::class.java)
                .putExtra(DESCRIPTOR_KEY, issue)
                .putExtra(DISABLE_AUTO_OPEN_DRAWER_KEY, disableAutoOpenDrawer)

        @JvmStatic
        fun start(activity: Activity, issue: IssueDescriptor) {
            // start() always passes false, so the drawer may open by itself; use createIntent to
            // pass true.
            activity.startActivity(createIntent(activity, issue, false))
        }
    }
}

/*
 * Runs the issue screen for a host activity: initialize sets the layout, reads the descriptor and
 * drawer flag from the intent, finds the views and subscribes to the view model before asking it
 * to load and start. Fetch status events drive everything else. The article manifest event
 * attaches the pager adapter, error events close the activity, and the other streams update the
 * loading view, the pager position and the new-issue badge. Sticky immersive mode is applied again
 * on every system UI change. Most fields are used with !!, so initialize must run before the other
 * public methods, and release undoes the listeners and clears the pager.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.FetchSessionStatus
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.DoubleTapListener
import norlator.mobile.wub.de.apothekeelixier.ui.commons.GestureListener
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage.ArticlePageAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.tableofcontents.TableOfContentsDialog
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.ExtViewPager
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * All nullable fields stay null until initialize assigns them. The caller owns the activity and
 * must forward its lifecycle calls and touch events here.
 */
class IssueController(
    private val activity: AppCompatActivity,
    private val issueViewModel: IssueViewModel,
    private val widgetController: WidgetController,
    private val articlePageAdapter: ArticlePageAdapter
) {

    private var pager: ExtViewPager? = null
    private var issueCountView: TextView? = null
    private var drawerLayout: DrawerLayout? = null
    private var loadingView: View? = null
    /**
     * When true, a nonzero new-issue count only updates the badge and does not slide the drawer
     * open.
     */
    private var disableAutoOpenDrawer: Boolean = false
    private var decorView: View? = null
    private var gestureDetector: GestureDetectorCompat? = null
    private var tableOfContentsDialog: TableOfContentsDialog? = null
    /**
     * loadIssue and resumeIssue both read this with !!, so the launching intent must carry
     * "iss_descriptor".
     */
    private var issueDescriptor: IssueDescriptor? = null


    fun initialize(savedInstanceState: Bundle?) {
        setLayout(R.layout.activity_issue)

        // A missing extra gives false, so the drawer opens automatically by default.
        disableAutoOpenDrawer =
            activityIntent.getBooleanExtra("disable_autoopen_drawer", false)

        issueDescriptor = activityIntent.getParcelableExtra("iss_descriptor")

        val textViewPositions = findTypedView<TextView>(R.id.current_position_tv)
        pager = findTypedView(R.id.pager)
        issueCountView = findTypedView(R.id.text_new_issue_count)
        loadingView = findTypedView(R.id.loading_view)
        drawerLayout = findTypedView(R.id.drawer_layout)
        findTypedView<View>(R.id.btn_issue_list).setOnClickListener { openDrawer() }

        listenForSystemUiChanges()

        // Runs before any observer is attached and before loadIssue, so restored state is in place
        // when the first events arrive.
        issueViewModel.restoreState(savedInstanceState)

        // Keeps one page built on each side of the visible article.
        pager!!.offscreenPageLimit = 1
        widgetController.attach(activity)

        // Started and Done are counted as a pair on BaseActivity, so the host activity must be a
        // BaseActivity or the cast throws.
        issueViewModel.fetchStatus.observeEvent(activity) { newValue ->
            when (newValue) {
                is FetchSessionStatus.Started -> {
                    (activity as BaseActivity).incrementIdling()
                }
                is FetchSessionStatus.Done -> {
                    (activity as BaseActivity).decrementIdling()
                }
                is FetchSessionStatus.ArticleIssueManifest -> {
                    // The pager gets its adapter only here, so until the article manifest event
                    // arrives it shows no pages.
                    setupPager()
                }
                is FetchSessionStatus.IssueManifest -> {
                    AppLog.d(this, "article manifest loaded $newValue")
                }
                is FetchSessionStatus.IssueFile -> {
                    AppLog.d(this, "FileLoaded loaded $newValue")
                }
                is FetchSessionStatus.ArticleComplete -> {
                    AppLog.d(this, "On Article fetch completed $newValue")
                }
                is FetchSessionStatus.Error -> {
                    // A failed fetch is treated as fatal: the error is logged, a short toast is
                    // shown and the screen closes.
                    newValue.error.printStackTrace()
                    android.widget.Toast.makeText(activity, "Could not load the issue file", android.widget.Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }

        issueViewModel.loadingState.observe(activity, Observer { newValue ->
            if (loadingView != null) {
                loadingView!!.setVisible(newValue)
            }
        })

        issueViewModel.positionSelected.observeEvent(activity) { norlatorPosition ->
            pager!!.setCurrentItem(norlatorPosition.articlePosition)
        }

        // For example, a count of 3 shows "3", makes the badge visible and opens the drawer unless
        // that is disabled. A count of 0 hides the badge and leaves the drawer alone.
        issueViewModel.newIssueCount.observeEvent(activity) { newValue ->
            issueCountView!!.text = "$newValue"

            // if newValue is 0, then this turns to be View.INVISIBLE
            issueCountView!!.visibility = if (newValue != 0) View.VISIBLE else View.INVISIBLE

            if (newValue!=0 && !disableAutoOpenDrawer) {
                openDrawer()
            }
        }

        issueViewModel.loadIssue(issueDescriptor!!)
        //-----------------------------
        //Setup Gestures
        //-----------------------------
        gestureDetector = GestureDetectorCompat(activity, GestureListener())
        // Returning true consumes the double tap after the table of contents opens.
        gestureDetector!!.setOnDoubleTapListener(object : DoubleTapListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                showTableOfContents()
                return true
            }
        })
        onPostSetup()
        // Called last, so every observer above is registered before any loading event can be sent.
        issueViewModel.startLoading()
    }

    /**
     * The adapter is given the article count before the position is set. The page change listener
     * is added after setCurrentItem, so the initial jump is not reported to the view model.
     */
    private fun setupPager() {
        pager!!.adapter = articlePageAdapter

        articlePageAdapter.setArticleCount(issueViewModel.articleCount)

        pager!!.setCurrentItem(issueViewModel.currentPosition)

        pager!!.addOnPageChangeListener(issueViewModel.pageChangeListener)
    }

    private fun listenForSystemUiChanges() {

        decorView = applyImmersiveMode()

        // If the system bars come back, for example after an edge swipe, the same flags are
        // applied again to hide them.
        decorView!!.setOnSystemUiVisibilityChangeListener { applyImmersiveMode() }
    }

    /**
     * Clears the pager's adapter and drops the pager itself, so later calls that use pager!! will
     * throw.
     */
    fun release() {
        widgetController.detach(activity)
        dismissTableOfContents()

        if (decorView != null) {
            decorView!!.setOnSystemUiVisibilityChangeListener(null)
        }

        NorlatorAudioService.unbind(activity, null)

        if (pager != null) {
            pager!!.adapter = null
            pager = null
        }
    }

    fun stopAudioIfPlaying() {
        // Playback is stopped only when the value is exactly true. Null and false both skip it.
        if (issueViewModel.audioPlaying.value == true) {
            NorlatorAudioService.stopPlayback(activity)
        }
    }

    /**
     * Applies immersive mode and its listener again, because release may have removed the
     * listener.
     */
    fun resumeView() {
        listenForSystemUiChanges()
        issueViewModel.resumeIssue(issueDescriptor!!)

        if (issueViewModel.audioPlaying.value == true) {
            NorlatorAudioService.stopPlayback(activity)
        }
    }

    fun saveState(outState: Bundle) {
        issueViewModel.saveState(outState)
    }

    private fun openDrawer() {
        drawerLayout!!.openDrawer(Gravity.END)
    }

    /**
     * SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19.
     */
    @TargetApi(19)
    private fun applyImmersiveMode(): View {
        val flags: Int
        val window = this.window
        val decorView = window.decorView

        // Hide the system bars in sticky immersive mode.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        decorView.systemUiVisibility = flags
        return decorView
    }

    private fun onPostSetup() {

    }

    private fun setLayout(layoutResId: Int) {
        activity.setContentView(layoutResId)
    }


    /**
     * T is inferred at each call site and there is no check, so a wrong type fails with a cast
     * error.
     */
    private fun <T : View> findTypedView(viewId: Int): T {
        return activity.findViewById(viewId)
    }

    /**
     * Nothing happens when there are no articles. A tapped entry's tag must hold a
     * NorlatorPosition. Selecting it sends the view model's position event, which moves the pager,
     * and then the dialog closes. The dialog is shown while not focusable and takes the activity's
     * system UI flags before focus is restored, so opening it keeps the bars hidden.
     */
    fun showTableOfContents() {
        val articleCount = issueViewModel.articleCount
        if (articleCount > 0) {
            tableOfContentsDialog = TableOfContentsDialog(
                activity, articleCount!!, View.OnClickListener { view ->
                    issueViewModel.selectPosition(view.tag as NorlatorPosition)
                    dismissTableOfContents()
                },
                TableOfContentsDialog.DialogCloseListener { dismissTableOfContents() },
                issueViewModel.tocSelection
            )

            // set the dialog to not focusable
            tableOfContentsDialog!!.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )

            // show the dialog
            tableOfContentsDialog!!.show()

            // set the dialog to immersive
            tableOfContentsDialog!!.window!!.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility

            // clear the not focusable flag from the window
            tableOfContentsDialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    /**
     * Setting the field to null after dismissing makes repeated calls, such as from release, do
     * nothing.
     */
    private fun dismissTableOfContents() {
        if (tableOfContentsDialog != null) {
            tableOfContentsDialog!!.dismiss()
            tableOfContentsDialog = null
        }
    }

    /**
     * Read from the activity on every access rather than stored.
     */
    private val window: Window get() = activity.window
    private val activityIntent: Intent get() = activity.intent

    /**
     * The activity must forward its touch events here for the double tap to be seen. This throws
     * if initialize has not run.
     */
    fun handleTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }
}

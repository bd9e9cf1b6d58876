/*
 * Robolectric tests walk the kiosk flow from the main screen or KioskActivity to an issue reader,
 * with issues served under the StandInServer rule. next reads the activity the app asked to start
 * from the application shadow, checks its class and launches it, so each step hands over to the
 * next in order. openIssue adds a wait until the reader's ViewPager has pages. all flattens a view
 * tree so tests can search dialogs and readers for a tagged view or a widget type. Further tests
 * cover the audio service, the gallery flipper, full-screen video, new-issue notifications, the
 * developer kiosk and issue titles.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.kiosk

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterViewFlipper
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.IssueDatabase
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.issue.IssueActivityV2
import norlator.mobile.wub.de.apothekeelixier.ui.video.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    @get:Rule
    val server = StandInServer()

    /**
     * A getter, so each use asks RuntimeEnvironment for the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity the app started last, which must be a [type]. */
    private fun <T : Activity> next(type: Class<T>): T {
        // Each call takes one started-activity intent off the shadow's queue, so calls must follow
        // the order in which the app starts activities.
        val intent = runUntil { shadowOf(app).nextStartedActivity }
        // Fails at once if the app started a different activity than the one expected.
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    /** Opens the newest issue from the kiosk (the new reader with [v2]) and waits for its pages. */
    private fun <T : Activity> openIssue(type: Class<T>, v2: Boolean = false): Pair<T, ViewPager> {
        // USE_V2_IMPLEMENTATION picks the reader; the caller's type must match it, because next
        // checks the class name.
        launch(KioskActivity::class.java, Intent(app, KioskActivity::class.java).putExtra("USE_V2_IMPLEMENTATION", v2))
        val issue = next(type)
        // takeIf keeps yielding null while the pager has no adapter or a count of 0.
        return issue to runUntil { issue.findViewById<ViewPager>(R.id.pager).takeIf { (it.adapter?.count ?: 0) > 0 } }
    }

    /**
     * Depth-first, with the parent before its children: a group with two leaf children gives the
     * group, then each child in index order.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun kioskLinkDownloadsUnpacksAndOpensTheNewestIssue() {
        // Starts the main screen with the kiosk link and then follows the started activities:
        // first the kiosk, then the reader.
        MainScreen.start("kiosk")
        next(KioskActivity::class.java)
        val pager = next(IssueActivity::class.java).findViewById<ViewPager>(R.id.pager)
        runUntil { pager.adapter?.count == 2 }
        // The unpacked issue must leave its audio clip as a file under filesDir.
        assert(File(app.filesDir, "2026-12b01_ANDROID_RETINA/clip.wav").isFile)
        // the first list of issues is not news
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1820))
    }

    @Test
    fun doubleTapShowsTheContentsAndATapJumpsToTheArticle() {
        val (issue, pager) = openIssue(IssueActivity::class.java)
        // Four events at 0, 10, 100 and 110 ms alternate between down (even index) and up at one
        // point, which makes two taps 100 ms apart that the reader takes as a double tap.
        val doubleTap = { listOf(0L, 10L, 100L, 110L).forEachIndexed { i, t ->
            issue.dispatchTouchEvent(MotionEvent.obtain(0, t, if (i % 2 == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, 100f, 300f, 0))
        } }
        doubleTap()
        val contents = runUntil { ShadowDialog.getLatestDialog()?.window?.decorView }
        // The entry tagged NorlatorPosition(1, 0) in the contents dialog is clicked, and the pager
        // must then show item 1.
        runUntil { all(contents).firstOrNull { it.tag == NorlatorPosition(1, 0) } }.performClick()
        runUntil { pager.currentItem == 1 }
        // a reader that goes (another issue picked in its drawer) takes its contents along, not over the next reader
        doubleTap()
        val again = runUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Destroying the reader while its contents dialog shows must dismiss the dialog with it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(issue)
        assert(!again.isShowing)
    }

    @Test
    fun drawerRefreshWithTheServerDownOffersRetry() {
        val (issue) = openIssue(IssueActivity::class.java)
        // The server is stopped before the refresh, so the request fails and the retry dialog
        // appears.
        server.stop()
        val swipe = all(issue.window.decorView).filterIsInstance<SwipeRefreshLayout>().first()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val retry = runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE) }
        // The server is started again before the retry click, so the retry can fill the list with
        // two issues.
        server.start()
        retry.performClick()
        runUntil { issue.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 2 }
    }

    @Test
    fun audioWidgetPlaysAndPauses() {
        val (issue) = openIssue(IssueActivity::class.java)
        // The play button is taken as the first ImageView in the reader that has a click listener.
        val play = runUntil { all(issue.window.decorView).filterIsInstance<ImageView>().firstOrNull { it.hasOnClickListeners() } }
        play.performClick()
        // The click starts NorlatorAudioService; its intent is built into a service here, because
        // Robolectric does not run started services on its own.
        val intent = shadowOf(app).nextStartedService
        // The media player shadow reports 5000 ms of media for any source, so playback can begin.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val service = Robolectric.buildService(NorlatorAudioService::class.java, intent).create().startCommand(0, 1)
        // The drawable's resource shows the state: pause while playing, play again after the
        // service is destroyed.
        runUntil { shadowOf(play.drawable).createdFromResId == R.drawable.ic_audio_pause_black }
        play.performClick()
        // The second click sends the STOP action to the service, and the test then destroys the
        // service itself.
        assertEquals(shadowOf(app).nextStartedService.action, "norlator.audio.STOP")
        service.destroy()
        runUntil { shadowOf(play.drawable).createdFromResId == R.drawable.ic_audio_play_black }
    }

    @Test
    fun galleryOfTheNewReaderFlipsAndLoops() {
        val (issue, pager) = openIssue(IssueActivityV2::class.java, v2 = true)
        // The new reader has three pages, and the gallery is on the last one.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        val flipper = runUntil { all(issue.window.decorView).filterIsInstance<AdapterViewFlipper>().firstOrNull { it.isShown } }
        // Robolectric's window stays GONE for its views; on a device it is shown
        flipper.dispatchWindowVisibilityChanged(View.VISIBLE)
        // Once it is visible, the flipper moves on by itself from child 0 to 1.
        runUntil { flipper.displayedChild == 1 }
        flipper.showNext()
        flipper.showNext()
        // Two more steps from child 1 wrap around to 0, which holds only when the gallery has
        // three children.
        assertEquals(0, flipper.displayedChild)
    }

    @Test
    fun videoOpensFullScreen() {
        // A bare activity from buildActivity acts as caller; next then launches the VideoActivity
        // it started.
        VideoActivity.launch(Robolectric.buildActivity(Activity::class.java).setup().get(), "/sdcard/film.mp4")
        val video = next(VideoActivity::class.java).findViewById<VideoView>(R.id.fs_video_view)
        // The path given to launch must reach the VideoView unchanged.
        assertEquals("/sdcard/film.mp4", shadowOf(video).videoPath)
    }

    @Test
    fun aNewIssueOnTheServerIsNotifiedAndOpens() {
        // One older issue stored beforehand makes the server's list count as news; with an empty
        // database, as in the first test, no notification 1820 is posted.
        IssueDatabase(app).use { it.issueDescriptors.create(IssueDescriptor(issueId = "2026-12a01")) }
        launch(KioskActivity::class.java)
        val notification = runUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1820) }
        // The last saved intent opens the issue, and its iss_descriptor extra must name the issue
        // the database did not have.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals("2026-12b01", opened.getParcelableExtra<IssueDescriptor>("iss_descriptor")!!.issueId)
    }

    @Test
    fun developerKioskOpensAnIssueByUrl() {
        // The developer kiosk's list must hold the two served issues before a URL is entered.
        val fragment = showOnMainScreen(DebugKioskFragment())
        val view = fragment.requireView()
        runUntil { view.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 2 }
        view.findViewById<android.widget.EditText>(R.id.inputIssueUrl).setText("http://127.0.0.1:8089/issues/2026-12a01/tgz")
        // Loading from the typed URL must open IssueActivity and fill its pager just as a kiosk
        // download does.
        view.findViewById<View>(R.id.btnLoadFromUrl).performClick()
        val pager = next(IssueActivity::class.java).findViewById<ViewPager>(R.id.pager)
        runUntil { pager.adapter?.count == 2 }
    }

    @Test
    fun issueTitleFollowsItsId() {
        // A well-formed id gets a German title.
        assertEquals("Ausgabe vom 15. Dezember", IssueDescriptor(issueId = "2026-12b01").getFormattedName(app, Locale.GERMAN))
        // An id the formatter does not parse comes back unchanged as the title.
        assertEquals("2026-12x01", IssueDescriptor(issueId = "2026-12x01").getFormattedName(app, Locale.GERMAN))
    }
}

/*
 * Robolectric tests show the legal and tracking fragments on the main screen with
 * showOnMainScreen. The imprint test loads the HTML with the server up, stops the server and
 * expects the same HTML again. The tracking test flips the consent switch and checks in the log
 * which track calls were recorded.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.legal

import android.webkit.WebView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.ui.tracking.TrackingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LegalAndTrackingTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Waits until imprint_webview receives data through loadDataWithBaseURL and returns that data.
     */
    private fun shownHtml(fragment: Fragment) =
        runUntil { shadowOf(fragment.requireView().findViewById<WebView>(R.id.imprint_webview)).lastLoadDataWithBaseURL?.data }

    @Test
    fun theImprintComesFromTheServerAndIsKeptForOfflineUse() {
        val online = shownHtml(showOnMainScreen(LegalFragment.imprint()))
        assertTrue(online.isNotBlank())
        server.stop()
        // A second imprint fragment with the server stopped must show the same HTML, so it has to
        // come from what the first load kept.
        assertEquals(online, shownHtml(showOnMainScreen(LegalFragment.imprint())))
    }

    @Test
    fun theTrackingConsentIsStoredAndHonoured() {
        val fragment = showOnMainScreen(TrackingFragment())
        val switch = runUntil { fragment.view?.findViewById<SwitchCompat>(R.id.tracking_switch)?.takeIf { it.isEnabled } }
        switch.isChecked = true
        // Tracking is called only after the manager reports consent on, so that call must be
        // logged.
        runUntil { fragment.trackingManager.isEnabled() }
        fragment.trackingManager.trackMailOpened()
        switch.isChecked = false
        runUntil { !fragment.trackingManager.isEnabled() }
        fragment.trackingManager.trackHomepageOpened()
        // Only the call made while consent was on may appear in the log.
        val tracked = ShadowLog.getLogs().map { it.msg }
        assertTrue("Tracked: mail opened" in tracked)
        assertFalse("Tracked: homepage opened" in tracked)
    }
}

/*
 * One Robolectric test shows MagazinesFragment on the main screen. It waits until its
 * magazinesWebView receives HTML through loadDataWithBaseURL that contains the expected magazine
 * heading text.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.magazines

import android.webkit.WebView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MagazinesFragmentTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun showsThePharmacysMagazinePage() {
        val fragment = showOnMainScreen(MagazinesFragment())
        val webView = fragment.requireView().findViewById<WebView>(R.id.magazinesWebView)

        // == true turns null data into false, so the wait continues until data arrives.
        runUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("Zeitschriften der ") == true }
    }
}

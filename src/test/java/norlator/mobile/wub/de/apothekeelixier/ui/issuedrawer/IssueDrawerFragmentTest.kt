/*
 * One Robolectric test opens IssueActivity for a given issue descriptor, with true passed to
 * createIntent. It then waits until the recycler_view list holds the two issues that the server
 * under the StandInServer rule provides.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer

import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IssueDrawerFragmentTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun listsTheIssuesFromTheServer() {
        val issue = IssueDescriptor(issueId = "2026-12b01")
        // createIntent builds the start intent from the application, the descriptor and the flag,
        // and launch runs the activity with it.
        val activity = launch(IssueActivity::class.java, IssueActivity.createIntent(RuntimeEnvironment.getApplication(), issue, true))
        // the stand-in serves two issues
        runUntil { activity.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 2 }
    }
}

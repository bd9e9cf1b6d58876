package norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer

import android.app.Activity
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity

/**
 * Opens a picked issue in the reader, after [onOpen]. A reader that picks another issue is replaced by the new one;
 * the drawer then stays closed.
 */
class IssueDrawer(
    private val activity: Activity,
    private val onOpen: (IssueDescriptor) -> Unit = {}
) : (IssueDescriptor) -> Unit {

    override fun invoke(issue: IssueDescriptor) = open(issue)

    fun open(issue: IssueDescriptor) {
        onOpen(issue)
        activity.startActivity(IssueActivity.createIntent(activity, issue, true))
        if (activity is IssueActivity) {
            activity.finish()
        }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.BackButtonClient
import norlator.mobile.wub.de.apothekeelixier.ui.main.BackButtonProvider

/** A new tab hides the keyboard and closes the search; the search box shows on teaser lists only. */
class KnowledgePageSelectionListener(
    private val hideKeyboard: () -> Unit,
    private val searchMenu: KnowledgeSearchMenu,
    private val adapter: KnowledgePagerAdapter
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        hideKeyboard()
        searchMenu.showFor(adapter.isTeaserList(position))
    }
}

/** Tracks the tab turned to. */
class KnowledgePageChangeListener(
    private val adapter: KnowledgePagerAdapter,
    private val trackingManager: TrackingManager
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        trackingManager.trackPageView(adapter.sectionAt(position).name)
    }
}

/** The activity's menu (the language group) and title follow the tab. */
class ActivityPageChangeListener(private val activity: Activity) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        activity.invalidateOptionsMenu()
        (activity as? ToolbarBaseActivity)?.updateToolbarTitle()
    }
}

/** Back goes to the shown tab first, when its page handles Back itself (a teaser list's trail of articles). */
class BackButtonPageChangeListener(
    private val provider: BackButtonProvider,
    private val adapter: KnowledgePagerAdapter
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        provider.backButtonAction = {
            (adapter.pageAt(position)?.takeIf { it.isResumed } as? BackButtonClient)?.backButtonAction?.invoke() ?: false
        }
    }
}

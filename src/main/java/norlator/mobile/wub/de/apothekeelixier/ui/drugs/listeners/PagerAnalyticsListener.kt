package norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners

import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Logs the page of a tabbed screen that the user turns to, for the screen analytics. */
class PagerAnalyticsListener(private val activity: ToolbarBaseActivity) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        AppLog.i(this, "Page view: ${activity.javaClass.simpleName} page $position")
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners

import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity

/** The toolbar's title and the drawer's selection follow the tab turned to (after the pager's other listeners). */
class PagerPageChangeListener(private val activity: ToolbarBaseActivity) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        activity.window.decorView.post { activity.updateToolbarTitle() }
    }
}

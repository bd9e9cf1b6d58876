package norlator.mobile.wub.de.apothekeelixier.ui.drugs.listeners

import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/** Records which tab of the drugs screen the user turns to, while tracking is on. */
class PagerTrackingListener @Inject constructor(
    private val trackingManager: TrackingManager
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        if (!trackingManager.isEnabled()) return
        AppLog.i(this, "Tracked: drugs tab $position")
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.calendar

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import javax.inject.Inject

/** Offers to put the pickup time of a sent reservation into the calendar; [show]'s onDone runs when it closes. */
class CreateCalendarEventScreen @Inject constructor(private val activity: AppCompatActivity) {

    fun show(cartId: Long, onDone: () -> Unit) {
        val fragment = CreateCalendarEventFragment.newInstance(cartId)
        FragmentUtils.addFragment(activity.supportFragmentManager, fragment) { onDone() }
        fragment.showIn(activity.supportFragmentManager)
    }
}

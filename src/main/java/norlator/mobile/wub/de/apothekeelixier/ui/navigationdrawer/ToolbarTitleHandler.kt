package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject

/** Shows the name of the current navigation entry as the activity's title. */
class ToolbarTitleHandler @Inject constructor(private val activity: AppCompatActivity) {

    fun updateTitle(navigation: AppNavigation) {
        if (navigation == AppNavigation.NO_NAVIGATION) return
        activity.title = activity.getString(navigation.id)
    }
}

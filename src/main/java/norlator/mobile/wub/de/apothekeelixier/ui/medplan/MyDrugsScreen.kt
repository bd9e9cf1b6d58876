package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens "my list" (the planner entry of my medicines) in the main screen. */
class MyDrugsScreen @Inject constructor(private val activity: AppCompatActivity) {

    fun show() = MainActivity.launch(activity, activity.getString(AppNavigation.PLANNER.intentNavigationUri))
}

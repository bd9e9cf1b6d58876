package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Tells whether the toolbar takes the pharmacy colour on tablets (the build's `colorize_toolbar_on_tablet`). */
class ToolbarColorPolicy @Inject constructor() {

    operator fun invoke(activity: AppCompatActivity): Boolean =
        activity.resources.getBoolean(R.bool.colorize_toolbar_on_tablet)
}

package norlator.mobile.wub.de.apothekeelixier.ui.fragments

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Activity transitions, called in onCreate (the screen opens) and in finish/onBackPressed (the
 * screen closes): an opening screen comes in, a finishing one goes out.
 */
object FragmentHelper {

    @JvmStatic
    @JvmOverloads
    fun applyTransition(activity: Activity, slideUp: Boolean = false) {
        when {
            slideUp && activity.isFinishing ->
                activity.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_to_bottom)
            slideUp ->
                activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_animation)
            else ->
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    @JvmStatic
    fun setHomeAsUpEnabled(activity: Activity, enabled: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }
}

/** Full screen: the window hides the status bar. */
fun Activity.setFullScreen(fullScreen: Boolean) {
    if (fullScreen) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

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
    fun applyStartTransition(activity: Activity) = applyTransition(activity)

    @JvmStatic
    fun applyExitTransition(activity: Activity) = applyTransition(activity)

    @JvmStatic
    fun handleActivityNavigation(activity: Activity, slideUp: Boolean) = applyTransition(activity, slideUp)

    @JvmStatic
    fun setHomeAsUpEnabled(activity: Activity, enabled: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }
}

fun applyTransition(activity: Activity, slideUp: Boolean) = FragmentHelper.applyTransition(activity, slideUp)

fun navigateOnPhone(activity: Activity, slideUp: Boolean) = FragmentHelper.applyTransition(activity, slideUp)

fun navigateOnTablet(activity: Activity, @Suppress("UNUSED_PARAMETER") slideUp: Boolean) =
    FragmentHelper.applyTransition(activity)

fun overrideOpenTransition(activity: Activity) = FragmentHelper.applyTransition(activity)

fun Activity.applyActivityTransition() = FragmentHelper.applyTransition(this)

fun Activity.applyPhoneTransition(slideUp: Boolean) = FragmentHelper.applyTransition(this, slideUp)

fun Activity.applyTabletTransition() = FragmentHelper.applyTransition(this)

fun Activity.finishFragment() = FragmentHelper.applyTransition(this)

fun Activity.overrideModalTransition() = FragmentHelper.applyTransition(this, true)

/** Full screen: the window hides the status bar. */
fun Activity.setFullScreen(fullScreen: Boolean) {
    if (fullScreen) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

package norlator.mobile.wub.de.apothekeelixier

import android.app.Activity
import androidx.fragment.app.Fragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Shows [fragment] on the app's main screen (real App and Dagger graph) and waits until [done] holds. */
fun showOnMainScreen(fragment: Fragment, done: (Activity) -> Boolean): Activity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().replace(R.id.mainViewFragmentsContainer, fragment).commitNow()
    waitFor { done(activity) }
    return activity
}

/** Runs the main looper until [done] holds (server answers arrive meanwhile), 10 s at most. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(50)
    }
}

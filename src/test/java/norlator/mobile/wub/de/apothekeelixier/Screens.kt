package norlator.mobile.wub.de.apothekeelixier

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (server answers arrive from background threads) until [done] holds, 10 s at most. */
fun settleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** The texts of the shown text views below [view]. */
fun shownTexts(view: View?): List<String> = when {
    view == null || view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Shows [fragment] over the main screen, whose activity injects it; returns it with its view created. */
fun <F : Fragment> showFragment(fragment: F): F {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

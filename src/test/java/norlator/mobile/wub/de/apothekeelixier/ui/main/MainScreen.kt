package norlator.mobile.wub.de.apothekeelixier.ui.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.App
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the main screen as the app does (MainActivity.createIntent) and waits for the server's answers. */
object MainScreen {

    /** Starts it with the pharmacy [customerNumber] chosen (the build's own pharmacy by default). */
    fun start(navigationId: String? = null, customerNumber: String = "1358845"): ActivityController<out MainActivity> {
        RuntimeEnvironment.getApplication().getSharedPreferences("pharmacy", 0).edit()
            .putString("customer_number", customerNumber).commit()
        val intent = MainActivity.createIntent(RuntimeEnvironment.getApplication(), navigationId, true)
        val type = if (App.instance().usesAlternativeLayout()) MainActivityL::class.java else MainActivity::class.java
        return Robolectric.buildActivity(type, intent).setup().also { controller ->
            waitFor { controller.get().navigationDrawer.drawer != null }
        }
    }

    /** Runs the main looper until [done] (background work posts its results meanwhile), 10 s at most. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // the clock moves on too, so that animations (the drawer sliding) end
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    /** The texts shown under [view]. */
    fun texts(view: View?): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }
}

package norlator.mobile.wub.de.apothekeelixier

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper while the app's background work (server calls, delays) goes on, until [done] holds (15 s at most). */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // the device's clock moves on with the real one, so that layout passes and delayed messages run
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** Creates the activity through App and Dagger, lets [prepare] set the app's state, then starts and shows it. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null, prepare: (T) -> Unit = {}): T {
    val controller = Robolectric.buildActivity(type, intent).create()
    prepare(controller.get())
    return controller.start().postCreate(null).resume().visible().get()
}

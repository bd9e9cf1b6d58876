package norlator.mobile.wub.de.apothekeelixier

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and lets the io threads work) until [value] gives something, for at most about 2 s. */
fun <T> idleUntil(value: () -> T?): T {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    fail("not reached while idling")
    throw IllegalStateException()
}

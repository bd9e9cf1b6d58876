/*
 * Checks that StopActivity.start launches it with exactly the new-task and clear-task flags, which
 * end the task's other screens. It also checks that StopActivity finishes itself as soon as it
 * runs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import norlator.mobile.wub.de.apothekeelixier.launch

@RunWith(RobolectricTestRunner::class)
class StopActivityTest {

    @Test
    fun clearsTheTaskAndEnds() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        StopActivity.start(screen)
        val intent = shadowOf(screen).nextStartedActivity
        // Because assertEquals compares the whole flags value, it also fails if any further flag
        // is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertTrue(launch(StopActivity::class.java, intent).isFinishing)
    }
}

/*
 * Launches the onboarding screen and checks that its manager opens it while the onboarding is not
 * completed, that leaving with back finishes the screen and marks the onboarding completed, and
 * that a later show then opens nothing.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

import android.view.View
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @Test
    fun leavingTheOnboardingIsRememberedSoItIsNotOfferedAgain() {
        val activity = launch(OnboardingActivity::class.java)
        // its pages and their indicator show
        assertTrue(activity.findViewById<View>(R.id.uiOnboardingPager).isShown && activity.findViewById<View>(R.id.uiOnboardingPagerIndicator).isShown)
        val manager = activity.onboardingManager
        manager.show(activity)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(manager.isOnboardingCompleted())
        manager.show(activity)
        // nextStartedActivity takes the intent it returns off the queue, so null here means the
        // second show started no activity after the first one was read.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

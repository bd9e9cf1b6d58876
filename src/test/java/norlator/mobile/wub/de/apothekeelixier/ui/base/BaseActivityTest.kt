/*
 * Checks two things every screen gets from its base activity. One is the orientation it holds,
 * chosen by screen size. The other, once a lock strategy is chosen, is screen tracking plus the
 * lock prompt on start and again after the app was stopped.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.content.pm.ActivityInfo
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.migrationRan
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyProvider
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun phonesAreHeldInPortraitAndTabletsInLandscape() {
        // Here a 640 by 360 dp screen stands for a phone, and an 800 by 1280 dp screen for a
        // tablet.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch(OnboardingActivity::class.java).requestedOrientation)
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch(OnboardingActivity::class.java).requestedOrientation)
    }

    @Test
    fun eachStartedScreenIsTrackedAndAsksForTheAppLockAgainOnceTheAppWasStopped() {
        SecurityStrategyProvider(RuntimeEnvironment.getApplication(), emptyMap()).selectStrategyType(SecurityStrategyType.PIN)
        migrationRan()
        val first = Robolectric.buildActivity(OnboardingActivity::class.java).create()
        // Tracking is switched on and awaited after create but before start, so the screen's start
        // is tracked and logged.
        first.get().trackingManager.setEnabled(true, null).blockingAwait()
        first.start().postCreate(null).resume().visible()
        assertTrue(ShadowLog.getLogs().any { it.msg == "Tracked: screen OnboardingActivity" })
        assertTrue(first.get().supportFragmentManager.fragments.any { it is PinEnterFragment })

        // Stopping the only screen makes the next one ask for the lock again.
        first.pause().stop()
        val second = launch(OnboardingActivity::class.java)
        assertTrue(second.supportFragmentManager.fragments.any { it is PinEnterFragment })
    }
}

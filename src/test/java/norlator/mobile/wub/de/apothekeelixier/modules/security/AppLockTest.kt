/*
 * Drives the app lock through its screens under Robolectric. It covers setting up a PIN or pattern
 * in the security settings, changing and switching off the lock, and unlocking at start with a
 * PIN, a pattern or a fingerprint. Helpers feed touch events to views and wait for prompt
 * fragments to appear. Before MainActivity is built, they prepare the stored secret, the chosen
 * strategy and the fingerprint sensor. The settings tests act on SecuritySettingsFragment shown on
 * the main screen, while the unlock tests check counters and strategy through SecurityPersistence
 * and SecurityStrategyProvider.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.migrationRan
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyProvider
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchEnterDialogFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.SecuritySettingsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class AppLockTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shares the app's security storage, so a test can seed secrets and attempt counts and read
     * them back after the screens have acted.
     */
    private val persistence = SecurityPersistence(app)

    /** A finger lifted from the view at (x, y) after touching it at the first point. */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        // All events share one timestamp. The first point is ACTION_DOWN, the last is ACTION_UP
        // and any between are ACTION_MOVE, so two equal points make a tap, while a single point
        // would only press.
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        runUntil { true }
    }

    /** The dots 0, 3, 6 of the pattern view's 3 x 3 grid: "[0,3,6]". */
    private fun drawFirstColumn(pattern: View) {
        // A sixth of the width is the middle of the left column, and a sixth, a half and five
        // sixths of the height are the middles of the rows. For a 300 by 300 view, the finger goes
        // through (50, 50), (50, 150) and (50, 250).
        val column = pattern.width / 6f
        touch(pattern, column to pattern.height / 6f, column to pattern.height / 2f, column to pattern.height * 5 / 6f)
    }

    /**
     * Returns the first fragment of type F held by the activity's fragment manager, going through
     * runUntil until one is there.
     */
    private inline fun <reified F> FragmentActivity.shown(): F = runUntil { supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull() }

    /** The device's fingerprint sensor, with [fingers] enrolled. */
    private fun sensor(fingers: Int) = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
        // Declares the fingerprint feature and detected hardware, so only the enrolled count
        // differs between the two fingerprint tests.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        setIsHardwareDetected(true)
        setDefaultFingerprints(fingers)
    }

    /** Says yes to the warning that the lock asks before it is set up. */
    private fun confirmTheLock() = (shownDialog(app.getString(R.string.security_settings_enable_confirm_message)) as AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun lockedApp(type: SecurityStrategyType, secret: String): ActivityController<MainActivity> {
        // Stores the secret under the type's name and selects that type before the activity is
        // built, so MainActivity starts already locked.
        persistence.storeSecret(type.name, secret)
        SecurityStrategyProvider(app, emptyMap()).selectStrategyType(type)
        migrationRan()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun aPinIsEnteredTwiceAMismatchIsRefusedACancelledChangeKeepsItAndSwitchingTheLockOffAsksForIt() {
        val fragment = showOnMainScreen(SecuritySettingsFragment())
        val view = fragment.requireView()
        val switch = view.findViewById<View>(R.id.security_enable_switch)
        // Two equal points make a tap on the switch, which first brings up the confirmation
        // dialog.
        touch(switch, 1f to 1f, 1f to 1f)
        confirmTheLock()
        touch(view.findViewById(R.id.security_option_pin), 1f to 1f, 1f to 1f)
        val input = runUntil { view.findViewById<EditText>(R.id.uiPinInitInput) }
        // Each setText is one entry. The first sets the PIN, the second differs and is refused
        // with the warning, and the third matches the first and completes the PIN.
        input.setText("1234")
        input.setText("1235")
        assertTrue(view.findViewById<View>(R.id.warning).isShown)
        input.setText("1234")
        assertEquals(SecurityStrategyType.PIN, fragment.mStrategyProvider.currentStrategyType)

        // changing to a pattern asks for the PIN; cancelled, the PIN stays and shows as chosen
        touch(view.findViewById(R.id.security_option_pattern), 1f to 1f, 1f to 1f)
        // The PIN prompt is looked up on the hosting activity, not in the settings view, and is
        // cancelled by its own button.
        fragment.requireActivity().shown<PinEnterFragment>().requireView().findViewById<View>(R.id.pin_enter_cancel).performClick()
        runUntil { fragment.requireActivity().supportFragmentManager.fragments.none { it is PinEnterFragment } }
        assertEquals(R.id.security_option_pin, view.findViewById<RadioGroup>(R.id.security_selection_container).checkedRadioButtonId)

        // Tapping the switch again to turn the lock off asks for the PIN, and the right PIN leaves
        // the strategy at NONE.
        touch(switch, 1f to 1f, 1f to 1f)
        fragment.requireActivity().shown<PinEnterFragment>().requireView().findViewById<EditText>(R.id.uiPinEnterInput).setText("1234")
        runUntil { fragment.mStrategyProvider.currentStrategyType == SecurityStrategyType.NONE }
    }

    @Test
    fun aPatternIsDrawnTwiceAndChangingItToAPinAsksForThePatternFirst() {
        val fragment = showOnMainScreen(SecuritySettingsFragment())
        val view = fragment.requireView()
        touch(view.findViewById(R.id.security_enable_switch), 1f to 1f, 1f to 1f)
        confirmTheLock()
        touch(view.findViewById(R.id.security_option_pattern), 1f to 1f, 1f to 1f)
        // The pattern is drawn only after layout has given the view a width, since drawFirstColumn
        // places the finger by the view's size. Two drawings set and confirm the pattern.
        repeat(2) { drawFirstColumn(runUntil { view.findViewById<View>(R.id.patternInput)?.takeIf { it.width > 0 } }) }
        assertEquals(SecurityStrategyType.PATTERN, fragment.mStrategyProvider.currentStrategyType)

        touch(view.findViewById(R.id.security_option_pin), 1f to 1f, 1f to 1f)
        // Leaving the pattern for a PIN first asks for the current pattern, and drawing it opens
        // the PIN set-up input.
        drawFirstColumn(fragment.requireActivity().shown<PatternEnterFragment>().requireView().findViewById(R.id.pattern_input))
        runUntil { view.findViewById<View>(R.id.uiPinInitInput) }
    }

    @Test
    fun aWrongPinCountsDownAndAfterTheLastAttemptTheDataIsResetAndTheAppRestarts() {
        // With two attempts left, one wrong PIN leaves one.
        persistence.setAttemptsCount(2)
        val prompt = lockedApp(SecurityStrategyType.PIN, "1234").get().shown<PinEnterFragment>().requireView()
        prompt.findViewById<EditText>(R.id.uiPinEnterInput).setText("1111")
        assertEquals(1, persistence.getAttemptsCount())
        prompt.findViewById<EditText>(R.id.uiPinEnterInput).setText("1111")
        // After the second wrong PIN, the reset button, once confirmed, clears the lock and
        // restarts at StartActivity.
        prompt.findViewById<View>(R.id.pin_enter_reset).performClick()
        (shownDialog(app.getString(R.string.security_data_reset_confirm_message)) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(StartActivity::class.java.name, runUntil { shadowOf(app).nextStartedActivity }.component!!.className)
        assertEquals(SecurityStrategyType.NONE, SecurityStrategyProvider(app, emptyMap()).currentStrategyType)
    }

    @Test
    fun theRightPatternOpensTheApp() {
        // The stored secret has the same form as the dots drawn by drawFirstColumn, so drawing the
        // first column unlocks.
        val activity = lockedApp(SecurityStrategyType.PATTERN, "[0,3,6]").get()
        drawFirstColumn(activity.shown<PatternEnterFragment>().requireView().findViewById(R.id.pattern_input))
        runUntil { activity.supportFragmentManager.fragments.none { it is PatternEnterFragment } }
    }

    @Test
    fun aFingerprintOpensTheAppAndCancellingFallsBackToThePin() {
        val sensor = sensor(1)
        val controller = lockedApp(SecurityStrategyType.PIN, "1234")
        val activity = controller.get()
        activity.shown<TouchEnterDialogFragment>()
        // A successful fingerprint closes both the fingerprint dialog and the PIN prompt.
        sensor.authenticationSucceeds()
        runUntil { activity.supportFragmentManager.fragments.none { it is TouchEnterDialogFragment || it is PinEnterFragment } }

        // Cycling the activity through stop and restart brings the lock back. This time,
        // cancelling the fingerprint dialog falls back to the PIN prompt.
        controller.pause().stop().restart().resume()
        activity.shown<TouchEnterDialogFragment>().requireView().findViewById<View>(R.id.touch_enter_cancel).performClick()
        activity.shown<PinEnterFragment>()
    }

    @Test
    fun aSensorWithoutFingerprintIsOfferedForSetUpThenThePinIsAsked() {
        sensor(0)
        val activity = lockedApp(SecurityStrategyType.PIN, "1234").get()
        // With no finger enrolled, the set-up offer appears instead. Accepting it opens the system
        // security settings, the PIN prompt still follows, and the offer is recorded as shown.
        val offer = shownDialog(app.getString(R.string.security_touch_init_prompt)) as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, runUntil { shadowOf(activity).nextStartedActivity }.action)
        activity.shown<PinEnterFragment>()
        assertTrue(persistence.isTouchInitPromptShown())
    }
}

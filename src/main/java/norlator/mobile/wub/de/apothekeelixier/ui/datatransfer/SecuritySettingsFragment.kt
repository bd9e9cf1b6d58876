/*
 * Runs the app-lock settings screen: a switch turns protection on or off, a radio group picks PIN
 * or pattern, and a container hosts the matching setup fragment. Each onResume copies the
 * provider's stored strategy type into the switch and radio group, then installs the
 * checked-change and touch listeners. While a strategy is active, touches on these controls are
 * consumed and first go through securityManager authentication, and only its success callback
 * changes state. A setup fragment reports back through resultListener, which stores the secret and
 * shows the new lock message. dialogDisposable and pendingDisposable each hold at most one closer:
 * one for the open dialog or setup fragment, one for the lock message.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityManager
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyProvider
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyResultListener
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternInitFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinInitFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase.SetNoReservationDialogShownUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

@SuppressLint("NonConstantResourceId")
class SecuritySettingsFragment : BaseFragment(R.layout.fragment_security) {

    /**
     * Filled by injection; it must be set before onResume, because restoreSecurityState reads it
     * and an unset lateinit throws.
     */
    @Inject
    lateinit var mStrategyProvider: SecurityStrategyProvider

    @Inject
    lateinit var securityManager: SecurityManager

    @Inject
    lateinit var setNoReservationDialogShownUseCase: SetNoReservationDialogShownUseCase

    @Inject
    lateinit var animatedActionScreen: ActionDialogLauncher

    /**
     * Starts already disposed, so the first dispose() before any assignment does nothing; later it
     * holds the action that closes the current confirmation dialog or setup fragment.
     */
    private var dialogDisposable = Disposables.disposed()
    /**
     * Holds the lock message from showLockDialog; the old one is disposed before each replacement,
     * and it is also disposed in onPause and onDestroy.
     */
    private var pendingDisposable = Disposables.disposed()

    private val resultListener = object : SecurityStrategyResultListener {
        override fun onReset() {}

        override fun onResult(result: String) {
            // The type comes from the radio button checked when the result arrives, e.g. PIN when
            // security_option_pin is checked, and it is selected before the secret is stored
            // through currentStrategy.
            mStrategyProvider.selectStrategyType(getSelectedStrategyType())
            with(mStrategyProvider.currentStrategy) {
                storeSecret(result)
            }
            requireView().findViewById<FrameLayout>(R.id.security_container).visibility = View.GONE

            securityStateListener.onSecurityEnabled()

            // The radio button is still checked here, so showSetMessage picks the PIN or pattern
            // wording.
            showSetMessage()
        }

        override fun onCancel() {
            // With no active strategy (first setup, or a re-selection that set NONE), the
            // unfinished choice is unchecked; with an active strategy the radio keeps showing it.
            if (!isSecurityEnabled()) {
                requireView().findViewById<RadioGroup>(R.id.security_selection_container).clearCheck()
            }
            requireView().findViewById<FrameLayout>(R.id.security_container).visibility = View.GONE
        }

    }

    private fun resetNoReservationDialog() {
        // The dialog is looked up in the activity's fragment manager by its class name as tag; if
        // found it is dismissed and the use case runs with false, otherwise nothing happens.
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(NoReservationDialog::class.java.name) as? BaseDialogFragment
        fragment?.let {
            it.dismiss()
            setNoReservationDialogShownUseCase.execute(false)
        }
    }

    // Returns true when security is enabled and the user has been asked to authenticate.
    @SuppressLint("CheckResult")
    private fun authenticateUser(function: () -> Unit) =
        if (isSecurityEnabled()) {
            // The cast throws if the fragment is not attached to an AppCompatActivity.
            val activity = activity as AppCompatActivity
            // function runs only from the success callback; errors go to ErrorConsumer, completion
            // without a value does nothing, and the subscription is not kept.
            securityManager.authenticate(activity)
                .subscribe(
                    { function() },
                    ErrorConsumer("Could not authenticate user"),
                    { }
                )
            true
        } else {
            false
        }

    private fun disableSecurity() {
        securityStateListener.onSecurityDisabled()
        // showResetMessage reads the checked radio button, so it must run before clearCheck below;
        // after the clear it would find NONE and show nothing.
        showResetMessage()
        mStrategyProvider.selectStrategyType(SecurityStrategyType.NONE)
        requireView().findViewById<RadioGroup>(R.id.security_selection_container).setOnCheckedChangeListener(null)
        requireView().findViewById<RadioGroup>(R.id.security_selection_container).visibility = View.INVISIBLE
        requireView().findViewById<RadioGroup>(R.id.security_selection_container).clearCheck()
    }

    private fun showResetMessage() {
        // Maps the checked option to its message; with nothing checked it returns without touching
        // pendingDisposable.
        val messageId = when (getSelectedStrategyType()) {
            SecurityStrategyType.PIN -> R.string.security_pin_reset
            SecurityStrategyType.PATTERN -> R.string.security_pattern_reset
            else -> return
        }
        pendingDisposable.dispose()
        pendingDisposable = animatedActionScreen.showLockDialog(messageId)
    }

    private fun showSetMessage() {
        val messageId = when (getSelectedStrategyType()) {
            SecurityStrategyType.PIN -> R.string.security_pin_set
            SecurityStrategyType.PATTERN -> R.string.security_pattern_set
            else -> return
        }
        pendingDisposable.dispose()
        pendingDisposable = animatedActionScreen.showLockDialog(messageId)
    }

    private fun selectPattern() = showSecurityOption(R.id.security_option_pattern)

    private fun selectPin() = showSecurityOption(R.id.security_option_pin)

    private fun showSecurityOption(@IdRes optionId: Int) {
        // Only the two option ids produce a fragment; any other id returns before the container is
        // shown. Both fragments share resultListener, so each flow ends in onResult or onCancel.
        val fragment = when (optionId) {
            R.id.security_option_pattern ->
                PatternInitFragment()
                .also { it.setResultListener(resultListener) }
            R.id.security_option_pin ->
                PinInitFragment()
                .also { it.setListener(resultListener) }
            else -> return
        }
        showSecurityFragment(fragment)
    }

    /**
     * checkedRadioButtonId is -1 when nothing is checked, which falls to the else branch as NONE.
     */
    private fun getSelectedStrategyType() =
        when (requireView().findViewById<RadioGroup>(R.id.security_selection_container).checkedRadioButtonId) {
            R.id.security_option_pattern -> SecurityStrategyType.PATTERN
            R.id.security_option_pin -> SecurityStrategyType.PIN
            else -> SecurityStrategyType.NONE
        }

    private fun restoreSecurityState() {
        // On the first resume no checked-change listener is set yet, so setting isChecked here
        // neither opens the confirmation nor disables security.
        requireView().findViewById<SwitchCompat>(R.id.security_enable_switch).isChecked = isSecurityEnabled()
        if (mStrategyProvider.hasStrategy()) {
            when (val strategyType = mStrategyProvider.currentStrategyType) {
                SecurityStrategyType.PIN -> requireView().findViewById<RadioGroup>(R.id.security_selection_container).check(R.id.security_option_pin)
                SecurityStrategyType.PATTERN -> requireView().findViewById<RadioGroup>(R.id.security_selection_container).check(R.id.security_option_pattern)
                else -> AppLog.d(null, "Unsupported strategy = $strategyType")
            }
        } else {
            // With no stored strategy, the options stay hidden until the enable confirmation shows
            // them.
            requireView().findViewById<RadioGroup>(R.id.security_selection_container).clearCheck()
            requireView().findViewById<RadioGroup>(R.id.security_selection_container).visibility = View.INVISIBLE
        }

        setupSwitchTouchListener()
        // Unchecking, whether by the user or by code, runs disableSecurity; checking asks for
        // confirmation first.
        requireView().findViewById<SwitchCompat>(R.id.security_enable_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showEnableConfirmation()
            } else {
                disableSecurity()
            }
        }
        setupOptionTouchListeners()
    }

    /**
     * Any type but NONE counts as enabled, so flows that set NONE mid-way (re-selection,
     * confirmation) make security read as disabled until onResult stores a new type.
     */
    private fun isSecurityEnabled() = mStrategyProvider.currentStrategyType != SecurityStrategyType.NONE

    @SuppressLint("ClickableViewAccessibility")
    private fun setupOptionTouchListeners() {
        // While enabled, every event is consumed (true), so the button never toggles by itself.
        // While disabled, false lets the radio button check itself normally after the setup
        // fragment opens.
        requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pin).setOnTouchListener { _, event ->
            // one tap asks once: on its lifting, not on every touch event
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener isSecurityEnabled()
            if (isSecurityEnabled()) {
                // Example: PIN is active, the user taps the pin option and authenticates. The type
                // becomes NONE, pin is checked again and a fresh PIN setup opens; cancelling then
                // finds security disabled, so onCancel clears the radio.
                authenticateUser {
                    requireView().findViewById<RadioGroup>(R.id.security_selection_container)
                        .clearCheck()
                    mStrategyProvider.selectStrategyType(SecurityStrategyType.NONE)
                    requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pin)
                        .isChecked = true
                    selectPin()
                }
            } else {
                selectPin()
                false
            }
        }

        requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pattern).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener isSecurityEnabled()
            if (isSecurityEnabled()) {
                authenticateUser {
                    requireView().findViewById<RadioGroup>(R.id.security_selection_container)
                        .clearCheck()
                    mStrategyProvider.selectStrategyType(SecurityStrategyType.NONE)
                    requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pattern)
                        .isChecked = true
                    selectPattern()
                }
            } else {
                requireView().findViewById<RadioGroup>(R.id.security_selection_container).clearCheck()
                selectPattern()
                false
            }
        }
    }

    @SuppressLint("CheckResult", "ClickableViewAccessibility")
    private fun setupSwitchTouchListener() =
        requireView().findViewById<SwitchCompat>(R.id.security_enable_switch).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener isSecurityEnabled()
            // While enabled, the UP event is consumed and the switch only turns off after
            // successful authentication. While disabled, authenticateUser returns false and the
            // switch toggles, firing the checked-change listener set in restoreSecurityState.
            authenticateUser {
                requireView().findViewById<SwitchCompat>(R.id.security_enable_switch).isChecked = false
                disableSecurity()
            }
        }

    private fun showEnableConfirmation() {
        // Closes any open dialog or setup fragment before this confirmation is shown.
        dialogDisposable.dispose()
        context?.let { context ->
            with(DialogUtils.DialogFactory(context)) {
                setTitle(R.string.warning)
                setMessage(R.string.security_settings_enable_confirm_message)
                // Yes shows the options unchecked and sets the type to NONE, so the next option
                // tap takes the path without authentication.
                setPositiveButton(R.string.button_yes) { _, _ ->
                    requireView().findViewById<RadioGroup>(R.id.security_selection_container).visibility = View.VISIBLE
                    requireView().findViewById<RadioGroup>(R.id.security_selection_container).clearCheck()
                    mStrategyProvider.selectStrategyType(SecurityStrategyType.NONE)
                }
                // Unchecking the switch fires its checked-change listener, which runs
                // disableSecurity.
                setNegativeButton(R.string.button_no) { dialog, _ ->
                    requireView().findViewById<SwitchCompat>(R.id.security_enable_switch).isChecked = false
                    dialog.dismiss()
                }
                // show() may return null; then no closer is stored and dialogDisposable stays
                // disposed from above.
                show()?.let { dialog ->
                    themer.tintDialogs(dialog)
                    dialogDisposable = Disposables.fromAction {
                        dialog.dismiss()
                        requireView().findViewById<FrameLayout>(R.id.security_container).visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun showSecurityFragment(securityFragment: BaseFragment2) {
        dialogDisposable.dispose()
        requireView().findViewById<FrameLayout>(R.id.security_container).visibility = View.VISIBLE
        // The container is made visible before the transaction, and commit() applies the
        // replacement later rather than at once.
        with(childFragmentManager.beginTransaction()) {
            replace(R.id.security_container, securityFragment)
            commit()
        }
        // Disposing closes the setup fragment and hides the container; onPause, the confirmation
        // dialog and the next setup fragment all trigger it.
        dialogDisposable = Disposables.fromAction {
            with(securityFragment) {
                close()
            }
            requireView().findViewById<FrameLayout>(R.id.security_container).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // State is restored on every resume, so the controls match the provider again after the
        // screen was in the background.
        restoreSecurityState()
    }

    override fun onPause() {
        // Closing both here keeps a dialog, setup fragment or lock message from staying open while
        // the screen is not in front.
        dialogDisposable.dispose()
        pendingDisposable.dispose()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(themer) {
            tintRadioButtons(
                requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pin),
                requireView().findViewById<AppCompatRadioButton>(R.id.security_option_pattern)
            )
            tintSwitches(requireView().findViewById<SwitchCompat>(R.id.security_enable_switch))
        }

        // Runs after tinting, once the view exists, and closes a no-reservation dialog that is
        // still open when this screen appears.
        resetNoReservationDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // pendingDisposable was already disposed in onPause, and disposing it again has no further
        // effect.
        pendingDisposable.dispose()
    }
}

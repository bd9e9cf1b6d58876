/*
 * Shows the fingerprint entry dialog and runs one fingerprint authentication while the fragment is
 * resumed. onResume wires the cancel button, creates a new CancellationSignal and callback and
 * starts FingerprintManagerCompat.authenticate; onPause cancels the signal so the sensor stops
 * while the dialog is hidden. Matches, failures and errors go to the TouchResultListener set by
 * setListener, while help strings are only shown in the help label. The listener decides what a
 * failure means and calls back onAttemptFailed, which counts down the attempts and reports when
 * the limit is reached. Dispatching without a listener throws IllegalStateException.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

class TouchEnterDialogFragment : BaseDialogFragment(R.layout.dialog_touch_enter) {
    private var listener: TouchResultListener? = null
    private var authCallback: FingerprintManagerCompat.AuthenticationCallback? = null
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Starts at 3 and only onAttemptFailed lowers it; onResume does not reset it, so the count
     * carries across pause and resume of the same instance.
     */
    private var attemptsLeft = 3

    /**
     * Must be injected before onResume starts authentication.
     */
    @Inject lateinit var mFingerprintManager: FingerprintManagerCompat

    override fun onResume() {
        super.onResume()
        val cancelView = requireView().findViewById<AppCompatTextView>(R.id.touch_enter_cancel)
        cancelView.setOnClickListener { listener?.onTouchCancel() ?: throw IllegalStateException("TouchResultListener is not set!") }
        themer.tintBackgrounds(cancelView)
        // A new signal is needed on each resume because the one cancelled in onPause stays
        // cancelled.
        cancellationSignal = CancellationSignal()
        // Callbacks arriving after the signal was cancelled are ignored
        authCallback = object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                if (cancellationSignal!!.isCanceled) return
                AppLog.d(null, "onAuthenticationError, message= ${errString!!}")
                // An error ends this authentication; the listener gets the message and closes the
                // dialog.
                dispatchError(errString.toString())
            }

            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                if (cancellationSignal!!.isCanceled) return
                AppLog.d(null, "onAuthenticationSucceeded")
                requireView().findViewById<TextView>(R.id.touch_enter_help_label).visibility = View.GONE
                dispatchResult(true)
            }

            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                if (cancellationSignal!!.isCanceled) return
                AppLog.d(null, "onAuthenticationHelp, message= ${helpString!!}")
                requireView().findViewById<TextView>(R.id.touch_enter_help_label).visibility = View.VISIBLE
                // Help text is only shown and does not count as a failed attempt.
                requireView().findViewById<TextView>(R.id.touch_enter_help_label).text = helpString
            }

            override fun onAuthenticationFailed() {
                if (cancellationSignal!!.isCanceled) return
                AppLog.d(null, "onAuthenticationFailed")
                requireView().findViewById<TextView>(R.id.touch_enter_help_label).visibility = View.GONE
                // A finger that does not match is reported as false; the listener then calls
                // onAttemptFailed.
                dispatchResult(false)
            }
        }
        updateAttemptsText()
        // No crypto object, flags 0 and no handler are passed, so the result only confirms that an
        // enrolled fingerprint matched.
        mFingerprintManager.authenticate(null, 0, cancellationSignal, authCallback!!, null)
    }

    override fun onPause() {
        // Cancelling here stops the sensor while the dialog is not visible; onResume starts a
        // fresh authentication.
        cancellationSignal?.cancel()
        super.onPause()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not cancelable, so back or outside touches cannot close the dialog without the listener
        // hearing of it; the cancel view is the way out.
        isCancelable = false
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun cancelAuthentication() {
        cancellationSignal?.cancel()
        // Dropping the callback after cancelling; the isCanceled checks already ignore any late
        // calls.
        authCallback = null
    }

    fun setListener(listener: TouchResultListener): TouchEnterDialogFragment {
        this.listener = listener
        // Returns this so the call can be chained.
        return this
    }

    fun onAttemptFailed() {
        // Pre-decrement: with 3 attempts, the first two failures show 2 and 1 left, and the third
        // reaches 0 and reports the limit.
        if (--attemptsLeft > 0) {
            updateAttemptsText()
        } else {
            dispatchLimitExceeded()
        }
    }

    private fun dispatchResult(success: Boolean) {
        listener?.onTouchResult(success) ?: throw IllegalStateException("TouchResultListener is not set!")
    }

    private fun dispatchError(message: String) {
        listener?.onTouchError(message) ?: throw IllegalStateException("TouchResultListener is not set!")
    }

    private fun dispatchLimitExceeded() {
        listener?.onTouchLimitExceeded() ?: throw IllegalStateException("TouchResultListener is not set!")
    }

    private fun updateAttemptsText() {
        requireView().findViewById<TextView>(R.id.touch_enter_attempts).text = getString(R.string.security_attempts_left_message, attemptsLeft)
    }
}

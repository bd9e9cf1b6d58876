/*
 * Runs fingerprint authentication and a one-time prompt to set up a fingerprint, and gives each
 * result as an RxJava Observable. authenticate keeps the activity, makes a new PublishProcessor
 * and shows or reattaches a TouchEnterDialogFragment. That fragment reports back through the
 * TouchResultListener methods, which push AUTH_OK or AUTH_CANCEL or an error into the processor.
 * finish is the shared teardown: it completes the authentication processor, disposes the prompt
 * dialog, cancels and dismisses the fragment and clears the references. mFingerprintManager and
 * mSecurityPersistence are lateinit and must be assigned before any public method runs.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch

import android.content.Intent
import android.provider.Settings
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityResult
import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.processors.PublishProcessor
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class TouchAuthController : TouchResultListener {
    private var fragment: TouchEnterDialogFragment? = null
    /**
     * Set by authenticate and cleared by finish; listener callbacks that arrive while it is null
     * are dropped by the safe calls.
     */
    private var resultSubject: PublishProcessor<SecurityResult>? = null
    private var initResultSubject: PublishProcessor<Boolean>? = null
    private var context: AppCompatActivity? = null
    /**
     * Holds the dismiss action of the current setup prompt dialog; it starts empty so that finish
     * and showInitPrompt can dispose it without a null check.
     */
    private var subscription: Disposable = Disposables.empty()

    lateinit var mFingerprintManager: FingerprintManagerCompat

    lateinit var mSecurityPersistence: SecurityPersistence

    enum class FingerprintState {
        INITIALIZED,
        NOT_INITIALIZED,
        NOT_SUPPORTED
    }

    fun authenticate(context: AppCompatActivity): Observable<SecurityResult> {
        this.context = context
        resultSubject = PublishProcessor.create()
        showFragment()
        // Disposing the returned Observable runs finish, so a subscriber that leaves also closes
        // the dialog; a PublishProcessor does not replay events sent before the caller subscribes.
        return resultSubject!!.toObservable().doOnDispose { finish() }
    }

    fun initTouch(context: AppCompatActivity): Observable<Boolean> {
        // When no prompt is needed, true is emitted at once, e.g. when fingerprints are already
        // enrolled or the prompt was shown before.
        return if (shouldInitTouch()) {
            initResultSubject = PublishProcessor.create()
            showInitPrompt(context)
            initResultSubject!!.toObservable().doOnDispose { finish() }
        } else {
            Observable.just(true)
        }
    }

    fun getFingerprintState(): FingerprintState {
        return when {
            // Order matters: missing hardware gives NOT_SUPPORTED before enrollment is checked.
            !mFingerprintManager.isHardwareDetected() -> FingerprintState.NOT_SUPPORTED
            !mFingerprintManager.hasEnrolledFingerprints() -> FingerprintState.NOT_INITIALIZED
            else -> FingerprintState.INITIALIZED
        }
    }

    override fun onTouchCancel() {
        resultSubject?.onNext(SecurityResult.AUTH_CANCEL)
        finish()
    }

    override fun onTouchError(message: String) {
        resultSubject?.onError(Exception(message))
        finish()
    }

    override fun onTouchLimitExceeded() {
        // Using up the attempts reaches subscribers the same way as a user cancel.
        onTouchCancel()
    }

    override fun onTouchResult(success: Boolean) {
        if (success) {
            resultSubject?.onNext(SecurityResult.AUTH_OK)
            finish()
        } else {
            // A failed match keeps the dialog open; the fragment counts down its attempts and
            // calls onTouchLimitExceeded when none are left.
            fragment?.onAttemptFailed()
        }
    }

    private fun finish() {
        if (resultSubject != null) {
            // Completing lets subscribers end after AUTH_OK or AUTH_CANCEL; the check skips a
            // processor that is already completed.
            if (!resultSubject!!.hasComplete()) {
                resultSubject!!.onComplete()
            }
        }

        if (!subscription.isDisposed) {
            subscription.dispose()
        }

        if (fragment != null) {
            // Cancelling before dismissing stops the sensor, so no late callback reaches this
            // listener.
            fragment!!.cancelAuthentication()
            fragment!!.dismissAllowingStateLoss()
        }

        resultSubject = null
        fragment = null
        context = null
    }

    // The init prompt is shown only once while touch is not initialized
    private fun shouldInitTouch(): Boolean {
        return getFingerprintState() == FingerprintState.NOT_INITIALIZED && !mSecurityPersistence.isTouchInitPromptShown()
    }

    private fun openSecuritySettings(activity: AppCompatActivity) {
        // Opens the system security settings so the user can enroll a fingerprint; the request
        // code 0 is not handled here.
        activity.startActivityForResult(Intent(Settings.ACTION_SECURITY_SETTINGS), 0)
    }

    private fun showFragment() {
        val TAG = TouchEnterDialogFragment::class.java.name
        val fragmentManager = context!!.supportFragmentManager
        // A dialog with this tag that is still attached, e.g. after a configuration change, is
        // reused and only given this listener, so a second one is not shown.
        val oldFragment = fragmentManager.findFragmentByTag(TAG)
        if (oldFragment != null) {
            fragment = oldFragment as TouchEnterDialogFragment
            fragment!!.setListener(this)
        } else {
            fragment = TouchEnterDialogFragment()
            fragment!!.setListener(this)
            fragment!!.show(fragmentManager, TAG)
        }
    }

    private fun showInitPrompt(activity: AppCompatActivity) {
        // Dismisses any prompt dialog still showing from an earlier call.
        subscription.dispose()
        val builder = activity.styledAlertDialog()
        builder.setMessage(R.string.security_touch_init_prompt)
        builder.setPositiveButton(R.string.button_yes) { dialog, id ->
            openSecuritySettings(activity)
            initResultSubject!!.onNext(true)
            initResultSubject!!.onComplete()
            // Both buttons save the shown flag, so shouldInitTouch returns false afterwards and
            // the prompt appears only once.
            mSecurityPersistence.setTouchInitPromptShown(true)
        }
        builder.setNegativeButton(R.string.button_no) { dialog, id ->
            initResultSubject!!.onNext(false)
            initResultSubject!!.onComplete()
            mSecurityPersistence.setTouchInitPromptShown(true)
        }

        val dialog = builder.show()
        (activity as? BaseActivity)?.themer?.tintDialogs(dialog)
        // Disposing this, as finish and the next showInitPrompt do, dismisses the dialog.
        subscription = Disposables.fromAction { dialog.dismiss() }
    }
}

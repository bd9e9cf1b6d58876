/*
 * Base authentication flow for the app lock. authenticate keeps the activity, creates a fresh
 * PublishProcessor and, once touch setup emits, either starts a fingerprint check or hands over to
 * the subclass via onAuthCancelled; it then returns the processor as the result stream. PIN input
 * comes back through onResult, which calls onAuthSuccess or lowers the stored attempts count. The
 * activity and resultSubject are only set between authenticate and releaseResources, so the !!
 * calls need authenticate to have run first. setDependencies must run before anything touches the
 * three lateinit fields.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import androidx.appcompat.app.AppCompatActivity

import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchAuthController
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityResult
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor

import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class BaseSecurityStrategy : SecurityStrategyResultListener {

    /**
     * Reading any of these before they are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mSecurityPersistence: SecurityPersistence
    lateinit var mBackuper: DataBackuper
    lateinit var mTouchManager: TouchAuthController

    protected var activity: AppCompatActivity? = null
        private set
    protected var resultSubject: PublishProcessor<SecurityResult>? = null
        private set

    /**
     * Both start as empty disposables, so dispose() is harmless before any subscription or dialog
     * exists.
     */
    private var authDisposable: Disposable = Disposables.empty()
    private var dialogDisposable: Disposable = Disposables.empty()

    /**
     * Only AUTH_ABORT goes straight to subscribers; OK and CANCEL go through the success and
     * subclass paths.
     */
    private fun handleResult(result: SecurityResult) {
        when (result) {
            SecurityResult.AUTH_OK -> onAuthSuccess()
            SecurityResult.AUTH_CANCEL -> onAuthCancelled()
            SecurityResult.AUTH_ABORT -> resultSubject!!.onNext(SecurityResult.AUTH_ABORT)
        }
    }

    private fun showErrorDialog(message: String?) {
        // Closes any earlier error dialog first, so only one is tracked at a time.
        dialogDisposable.dispose()

        val dialogBuilder = activity!!.styledAlertDialog()
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(R.string.ok_label) { dialogInterface, i ->
            onAuthCancelled()
            dialogInterface.dismiss()
        }
        val dialog = dialogBuilder.show()
        // Wrapping dismiss in a Disposable lets releaseResources close the dialog along with the
        // subscription.
        dialogDisposable = Disposables.fromAction(Action { dialog.dismiss() })
    }

    private fun startTouchAuthentication() {
        authDisposable.dispose()

        // If the touch stream completes without emitting, AUTH_ABORT is forwarded. Otherwise the
        // last emitted value is handled, and only on completion. An error shows the dialog and
        // skips handleResult.
        var result = SecurityResult.AUTH_ABORT

        authDisposable = mTouchManager.authenticate(activity!!)
            .subscribe(Consumer<SecurityResult> { r -> result = r }, Consumer<Throwable> { t -> showErrorDialog(t.message) }, Action {
                AppLog.d(null, "Touch ID check completes with result= $result")
                handleResult(result)
            })
    }

    override fun onCancel() {
        // Emitted before cancelAuthenticate because releaseResources nulls the subject.
        resultSubject!!.onNext(SecurityResult.AUTH_CANCEL)
        cancelAuthenticate()
    }

    override fun onReset() {
        mBackuper.reset()
        activity?.let { StartActivity.start(it) }
    }

    override fun onResult(pin: String) {
        val isUserAllowed = verifyPin(pin)
        if (isUserAllowed) {
            AppLog.d(null, "onResult - correct!")
            onAuthSuccess()
        } else {
            // Example: a stored count of 10 and a wrong PIN store 9 and call onAttemptsLeft(9).
            // The value is not clamped here.
            val attempts = mSecurityPersistence.getAttemptsCount() - 1
            AppLog.d(null, "onResult - wrong, attempts left= $attempts")
            mSecurityPersistence.setAttemptsCount(attempts)
            onAttemptsLeft(attempts)
        }
    }

    abstract protected fun verifyPin(pin: String): Boolean
    abstract protected fun onAuthCancelled()
    abstract protected fun onAttemptsLeft(attempts: Int)
    abstract fun showPinPrompt(title: String)

    open fun authenticate(context: AppCompatActivity): Observable<SecurityResult> {
        AppLog.i(null, "authenticate triggered")
        activity = context
        // Each call gets a new processor, so earlier subscribers never see later results.
        resultSubject = PublishProcessor.create()
        return mTouchManager.initTouch(context)
            .switchMap {
                if (mTouchManager.getFingerprintState() == TouchAuthController.FingerprintState.INITIALIZED) {
                    startTouchAuthentication()
                } else {
                    onAuthCancelled()
                }
                resultSubject!!.toObservable()
            }
    }

    open fun cancelAuthenticate() {
        AppLog.i(null, "cancelAuthenticate triggered")
        releaseResources()
    }

    /**
     * Completes the stream once, checked by hasComplete, then drops the activity and subject so
     * the instance can be reused by another authenticate.
     */
    protected open fun releaseResources() {
        resultSubject?.also { subj ->
            if (!subj.hasComplete()) {
                subj.onComplete()
            }
        }
        authDisposable.dispose()
        dialogDisposable.dispose()
        activity = null
        resultSubject = null
    }

    protected open fun onAuthSuccess() {
        // The order matters: emit OK, then restore the attempts to MAX_ATTEMPTS, then release,
        // because the subject is null after release.
        resultSubject!!.onNext(SecurityResult.AUTH_OK)
        mSecurityPersistence.setAttemptsCount(MAX_ATTEMPTS)
        releaseResources()
    }

    protected fun setDependencies(
        securityPersistence: SecurityPersistence,
        backuper: DataBackuper,
        touchManager: TouchAuthController
    ) {
        this.mSecurityPersistence = securityPersistence
        this.mBackuper = backuper
        this.mTouchManager = touchManager
    }

    open fun disableSecurity() {
        mSecurityPersistence.setSecurityEnabled(false)
        releaseResources()
    }

    companion object {

        val MAX_ATTEMPTS = 10

    }
}

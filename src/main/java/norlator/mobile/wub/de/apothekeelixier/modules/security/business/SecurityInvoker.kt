package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/**
 * The app lock of one activity. The app locks when its last activity stops (not on a rotation); the first activity
 * started afterwards asks to unlock, and cancelling the prompt closes the app.
 */
class SecurityInvoker @Inject constructor(
    private val activity: AppCompatActivity,
    private val securityManager: SecurityManager,
    private val strategyProvider: SecurityStrategyProvider
) {

    private var authDisposable: Disposable = Disposables.disposed()

    fun onActivityStarted() {
        startedActivities++
        if (!locked || authenticating) {
            return
        }
        if (!strategyProvider.hasStrategy()) {
            locked = false
            return
        }

        authenticating = true
        authDisposable = securityManager.authenticate(activity)
            .doFinally { authenticating = false }
            .subscribe(
                { locked = false },
                { AppLog.e("Could not authenticate user", it) },
                {
                    if (locked) {
                        activity.finishAffinity()
                    }
                }
            )
    }

    fun onActivityStopped() {
        authDisposable.dispose()
        // Start and stop screens report no start, so the count never drops below zero.
        startedActivities = maxOf(0, startedActivities - 1)
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            locked = true
        }
    }

    private companion object {
        /** Activities of the app between onStart and onStop. */
        var startedActivities = 0

        /** Locked from the app's start until the user unlocks. */
        var locked = true

        var authenticating = false
    }
}

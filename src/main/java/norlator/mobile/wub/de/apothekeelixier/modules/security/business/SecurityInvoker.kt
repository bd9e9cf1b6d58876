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
    private val strategyProvider: SecurityStrategyProvider,
    private val appLock: AppLock
) {

    private var authDisposable: Disposable = Disposables.disposed()

    fun onActivityStarted() = with(appLock) {
        startedActivities++
        if (!locked || authenticating) {
            return@with
        }
        if (!strategyProvider.hasStrategy()) {
            locked = false
            return@with
        }

        authenticating = true
        authDisposable = securityManager.authenticate(activity)
            .doFinally { authenticating = false }
            .subscribe(
                { locked = false },
                {
                    AppLog.e(null, "Could not authenticate user", it)
                    activity.finishAffinity()
                },
                {
                    if (locked) {
                        activity.finishAffinity()
                    }
                }
            )
    }

    fun onActivityStopped() = with(appLock) {
        authDisposable.dispose()
        // Start and stop screens report no start, so the count never drops below zero.
        startedActivities = maxOf(0, startedActivities - 1)
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            locked = true
        }
    }
}

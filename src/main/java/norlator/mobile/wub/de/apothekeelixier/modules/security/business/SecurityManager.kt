package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityResult
import javax.inject.Inject

/** Asks the user to unlock with the chosen app lock. */
class SecurityManager @Inject constructor(private val strategyProvider: SecurityStrategyProvider) {

    /**
     * Emits AUTH_OK once the user has unlocked, and nothing when the user cancels; the stream then completes.
     * Without a chosen lock the user passes at once.
     */
    fun authenticate(activity: AppCompatActivity): Observable<SecurityResult> =
        if (strategyProvider.hasStrategy()) {
            strategyProvider.currentStrategy.authenticate(activity).filter { it == SecurityResult.AUTH_OK }
        } else {
            Observable.just(SecurityResult.AUTH_OK)
        }
}

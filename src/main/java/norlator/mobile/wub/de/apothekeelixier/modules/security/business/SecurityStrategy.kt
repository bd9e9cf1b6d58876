package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityResult

/** An app lock (PIN or pattern): checks the user and keeps the secret it checks against. */
interface SecurityStrategy {

    fun authenticate(context: AppCompatActivity): Observable<SecurityResult>

    fun storeSecret(secret: String)
}

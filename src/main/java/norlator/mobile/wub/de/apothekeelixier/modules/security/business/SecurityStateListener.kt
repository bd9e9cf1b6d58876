package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import javax.inject.Inject

/** Keeps whether the app lock is switched on, as the security settings set it up or switch it off. */
class SecurityStateListener @Inject constructor(private val persistence: SecurityPersistence) {

    fun onSecurityEnabled() = persistence.setSecurityEnabled(true)

    fun onSecurityDisabled() = persistence.setSecurityEnabled(false)
}

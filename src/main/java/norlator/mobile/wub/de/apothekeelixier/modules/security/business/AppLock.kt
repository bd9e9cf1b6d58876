package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import javax.inject.Inject
import javax.inject.Singleton

/** The app lock's state, one for the whole app: shared by the SecurityInvoker of every activity. */
@Singleton
class AppLock @Inject constructor() {

    /** Activities of the app between onStart and onStop. */
    var startedActivities = 0

    /** Locked from the app's start until the user unlocks. */
    var locked = true

    var authenticating = false
}

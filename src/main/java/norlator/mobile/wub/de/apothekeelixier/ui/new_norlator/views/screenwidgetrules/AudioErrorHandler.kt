package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Logs a failure of an audio widget's page events; the widget keeps its icon. */
class AudioErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        AppLog.e(this, "Audio widget failed", error)
    }
}

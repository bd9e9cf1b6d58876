package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Logs a failed load of the master widget's news or offers. */
object LoadErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        AppLog.e(null, "Could not load the master widget content", error)
    }
}

/*
 * Each public method pairs a fixed event name with the caller's label and passes both to track.
 * track asks TrackingManager on every call whether tracking is on and, if so, writes one info line
 * through AppLog; it calls nothing else.
 */
package norlator.mobile.wub.de.apothekeelixier.analytics.tracking.drugsearch

import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/**
 * Events of the drug search screen, labelled with the screen that opened the search
 * ("Reservierung", "Meine_Liste", ...). Nothing is recorded while tracking is off.
 */
class DrugSearchTrackingManager @Inject constructor(private val trackingManager: TrackingManager) {

    fun onScreenEnter(label: String) = track("enter", label)

    fun onScreenExit(label: String) = track("exit", label)

    fun onScreenStart(label: String) = track("start", label)

    fun onScreenStop(label: String) = track("stop", label)

    fun onScreenShow(label: String) = track("show", label)

    fun onScreenHide(label: String) = track("hide", label)

    fun onScreenResume(label: String) = track("resume", label)

    fun onScreenPause(label: String) = track("pause", label)

    fun onScreenOpen(label: String) = track("open", label)

    fun onScreenClose(label: String) = track("close", label)

    /**
     * The typed query goes where the other events put the screen label.
     */
    fun trackDrugSearch(query: String) = track("search", query)

    private fun track(event: String, label: String) {
        // Checked for each event, so switching tracking on or off takes effect with the very next
        // call; while it is off, nothing is logged.
        if (!trackingManager.isEnabled()) return
        AppLog.i(this, "Tracked: drug search $event $label")
    }
}

package norlator.mobile.wub.de.apothekeelixier.services.tracking.business

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Usage tracking with the user's consent: the consent is kept in the preferences, and events are
 * recorded only while it is given.
 */
@Singleton
class TrackingManager @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var initialized = false

    /** Starts the tracking session once per process; [force] starts a new one. */
    fun initialize(force: Boolean) {
        if (initialized && !force) return
        initialized = true
        AppLog.d(this, "Tracking initialized, enabled = ${isEnabled()}")
    }

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    /** True once the user gave or refused the consent. */
    fun isConsentAsked(): Boolean = preferences.contains(KEY_ENABLED)

    /** Gives or withdraws the consent; giving it starts a session for [activity]. */
    fun setEnabled(enabled: Boolean, activity: Activity?): Completable = Completable.fromAction {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (enabled) {
            initialize(true)
            activity?.let { onActivityStart(it) }
        }
    }

    /** Ends the current session; the next event starts a new one. */
    fun reset() {
        initialized = false
    }

    fun onActivityStart(activity: Activity) = track("screen ${activity.javaClass.simpleName}")

    fun trackPageView(page: String) = track("page $page")

    fun trackCallbackRequested() = track("callback requested")

    fun trackHomepageOpened() = track("homepage opened")

    fun trackMailOpened() = track("mail opened")

    fun trackPharmacyMapOpened() = track("pharmacy map opened")

    fun trackItemAddedToCart() = track("item added to cart")

    fun trackReservation() = track("reservation started")

    fun trackPendingReminderSaved() = track("pending reminder saved")

    fun trackRatingDialogShown() = track("rating dialog shown")

    fun trackRatingLike() = track("rating like")

    fun trackRatingDislike() = track("rating dislike")

    fun trackRatingNever() = track("rating never")

    fun trackRatingLater() = track("rating later")

    fun trackBackup() = track("backup exported")

    fun trackSdSearch() = track("sd card searched")

    fun onPartOfADayEnabled() = track("reminder part of a day enabled")

    fun onPartOfADayDisabled() = track("reminder part of a day disabled")

    fun onUnitTap() = track("reminder unit tapped")

    fun onIntervalTap() = track("reminder interval tapped")

    fun onAmountTap() = track("reminder amount tapped")

    fun onDailyTap() = track("reminder daily tapped")

    fun onReminderSaved() = track("reminder saved")

    private fun track(event: String) {
        if (!isEnabled()) return
        initialize(false)
        AppLog.i(this, "Tracked: $event")
    }

    companion object {
        private const val PREFERENCES_NAME = "tracking"
        private const val KEY_ENABLED = "tracking_enabled"
    }
}

package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject
import javax.inject.Singleton

/** Remembers whether the user went through the onboarding tour. */
@Singleton
class OnboardingManager @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isOnboardingCompleted(): Boolean = preferences.getBoolean(KEY_COMPLETED, false)

    fun markOnboardingCompleted() {
        preferences.edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    /** Opens the onboarding tour over the given screen unless the user has been through it. */
    fun show(activity: Activity) {
        if (!isOnboardingCompleted()) {
            OnboardingActivity.start(activity)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "onboarding"
        private const val KEY_COMPLETED = "onboarding_completed"
    }
}

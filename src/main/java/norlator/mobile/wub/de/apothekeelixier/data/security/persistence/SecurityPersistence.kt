package norlator.mobile.wub.de.apothekeelixier.data.security.persistence

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

/** The app lock's state in SharedPreferences: lock on or off, wrong attempts left, fingerprint prompt shown. */
class SecurityPersistence @Inject constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isSecurityEnabled(): Boolean = preferences.getBoolean(KEY_SECURITY_ENABLED, false)

    fun setSecurityEnabled(enabled: Boolean) = preferences.edit().putBoolean(KEY_SECURITY_ENABLED, enabled).apply()

    fun getAttemptsCount(): Int = preferences.getInt(KEY_ATTEMPTS_COUNT, DEFAULT_ATTEMPTS)

    fun setAttemptsCount(attempts: Int) = preferences.edit().putInt(KEY_ATTEMPTS_COUNT, attempts).apply()

    fun isTouchInitPromptShown(): Boolean = preferences.getBoolean(KEY_TOUCH_INIT_PROMPT_SHOWN, false)

    fun setTouchInitPromptShown(shown: Boolean) =
        preferences.edit().putBoolean(KEY_TOUCH_INIT_PROMPT_SHOWN, shown).apply()

    companion object {
        private const val PREFERENCES_NAME = "security_preferences"
        private const val KEY_SECURITY_ENABLED = "security_enabled"
        private const val KEY_ATTEMPTS_COUNT = "attempts_count"
        private const val KEY_TOUCH_INIT_PROMPT_SHOWN = "touch_init_prompt_shown"

        /** The full allowance of wrong entries, as BaseSecurityStrategy.MAX_ATTEMPTS. */
        private const val DEFAULT_ATTEMPTS = 10
    }
}

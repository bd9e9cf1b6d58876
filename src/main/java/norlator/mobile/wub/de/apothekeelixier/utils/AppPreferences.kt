package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

/** The app's own settings and downloaded texts, kept in SharedPreferences. */
class AppPreferences @Inject constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Set once the drug data migration has run; until then every screen shows the migration dialog. */
    var migrationDone: Boolean
        get() = preferences.getBoolean(KEY_MIGRATION_DONE, false)
        set(value) = preferences.edit().putBoolean(KEY_MIGRATION_DONE, value).apply()

    fun isMigrationPending(): Boolean = !migrationDone

    /** A text stored under its key (legal notices, interaction-check texts, cached pages), or null. */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun isReloadRequired(): Boolean = preferences.getBoolean(KEY_RELOAD_REQUIRED, false)

    fun hasSeenIntro(): Boolean = preferences.getBoolean(KEY_INTRO_SEEN, false)

    fun setIntroSeen(seen: Boolean) = preferences.edit().putBoolean(KEY_INTRO_SEEN, seen).apply()

    companion object {
        private const val PREFERENCES_NAME = "app_preferences"
        private const val KEY_MIGRATION_DONE = "migration_done"
        private const val KEY_RELOAD_REQUIRED = "reload_required"
        private const val KEY_INTRO_SEEN = "ar_intro_seen"
    }
}

package norlator.mobile.wub.de.apothekeelixier.data.security.persistence

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject

/**
 * The app lock's state in SharedPreferences: lock on or off, wrong attempts left, fingerprint prompt shown, and the
 * secret of each lock kind as a salted SHA-256 hash.
 */
class SecurityPersistence @Inject constructor(context: Application) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isSecurityEnabled(): Boolean = preferences.getBoolean(KEY_SECURITY_ENABLED, false)

    fun setSecurityEnabled(enabled: Boolean) = preferences.edit().putBoolean(KEY_SECURITY_ENABLED, enabled).apply()

    fun getAttemptsCount(): Int = preferences.getInt(KEY_ATTEMPTS_COUNT, DEFAULT_ATTEMPTS)

    fun setAttemptsCount(attempts: Int) = preferences.edit().putInt(KEY_ATTEMPTS_COUNT, attempts).apply()

    fun isTouchInitPromptShown(): Boolean = preferences.getBoolean(KEY_TOUCH_INIT_PROMPT_SHOWN, false)

    fun setTouchInitPromptShown(shown: Boolean) =
        preferences.edit().putBoolean(KEY_TOUCH_INIT_PROMPT_SHOWN, shown).apply()

    /** Keeps the secret (PIN or pattern) of a lock kind; only its salted hash is stored. */
    fun storeSecret(kind: String, secret: String) {
        val salt = ByteArray(SALT_LENGTH).also { SecureRandom().nextBytes(it) }
        preferences.edit()
            .putString(KEY_SECRET_SALT + kind, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_SECRET_HASH + kind, hash(salt, secret))
            .apply()
    }

    /** Whether the secret matches the one kept for the lock kind; false when none is kept. */
    fun matchesSecret(kind: String, secret: String): Boolean {
        val salt = preferences.getString(KEY_SECRET_SALT + kind, null) ?: return false
        val stored = preferences.getString(KEY_SECRET_HASH + kind, null) ?: return false
        return MessageDigest.isEqual(
            stored.toByteArray(Charsets.US_ASCII),
            hash(Base64.decode(salt, Base64.NO_WRAP), secret).toByteArray(Charsets.US_ASCII)
        )
    }

    private fun hash(salt: ByteArray, secret: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return Base64.encodeToString(digest.digest(secret.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    companion object {
        private const val KEY_SECRET_SALT = "secret_salt_"
        private const val KEY_SECRET_HASH = "secret_hash_"
        private const val SALT_LENGTH = 16
        private const val PREFERENCES_NAME = "security_preferences"
        private const val KEY_SECURITY_ENABLED = "security_enabled"
        private const val KEY_ATTEMPTS_COUNT = "attempts_count"
        private const val KEY_TOUCH_INIT_PROMPT_SHOWN = "touch_init_prompt_shown"

        /** The full allowance of wrong entries, as BaseSecurityStrategy.MAX_ATTEMPTS. */
        private const val DEFAULT_ATTEMPTS = 10
    }
}

/*
 * Persists the chosen SecurityStrategyType by its enum name in its own preferences file and looks
 * its strategy up in the injected map. A type with no entry in the map means no lock: hasStrategy
 * is false and currentStrategy throws, so callers check hasStrategy first.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import android.content.Context
import android.content.SharedPreferences
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType

/** Keeps the app lock the user has chosen and hands out its strategy. */
class SecurityStrategyProvider(
    context: Context,
    private val strategies: Map<SecurityStrategyType, SecurityStrategy>
) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * An unset or unknown stored name reads as NONE instead of failing.
     */
    val currentStrategyType: SecurityStrategyType
        get() = preferences.getString(KEY_STRATEGY_TYPE, null)
            ?.let { name -> SecurityStrategyType.values().firstOrNull { it.name == name } }
            ?: SecurityStrategyType.NONE

    /** The strategy of the chosen lock; NONE has none and throws. */
    val currentStrategy: SecurityStrategy
        get() = strategies[currentStrategyType]
            ?: throw IllegalStateException("No security strategy for $currentStrategyType")

    fun hasStrategy(): Boolean = strategies.containsKey(currentStrategyType)

    fun selectStrategyType(type: SecurityStrategyType) =
        preferences.edit().putString(KEY_STRATEGY_TYPE, type.name).apply()

    companion object {
        // This file is in DataBackuper's kept set: a restore never changes the chosen lock, but a
        // reset clears it.
        private const val PREFERENCES_NAME = "security_strategy"
        private const val KEY_STRATEGY_TYPE = "strategy_type"
    }
}

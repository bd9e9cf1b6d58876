package norlator.mobile.wub.de.apothekeelixier.domain.rating

import android.content.Context
import javax.inject.Inject

/**
 * When to ask the user to rate the app: the prompt is due once [PROMPT_AFTER_SAVES] items have been
 * added since the last answer, until the user rates, dislikes or declines for good ("later" starts
 * the count again).
 */
class RatingManager @Inject constructor(context: Context) {

    /** What a screen does about the rating prompt after the user's action (screens test only some of them). */
    abstract class DialogResult {
        /** The prompt is due: show the rating dialog. */
        object PromptState : DialogResult()

        /** The prompt is due once the details screen has closed: the list that opened it shows it. */
        object FinishedState : DialogResult()

        /** A note was taken over without a prompt. */
        object Accepted : DialogResult()

        /** A photo was taken over without a prompt. */
        object Submitted : DialogResult()

        /** No prompt is due. */
        object NoAction : DialogResult()
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Counts one added item; the prompt is due when the count is reached and it was not turned off. */
    fun isPromptDueAfterSave(): Boolean {
        if (preferences.getBoolean(KEY_DISABLED, false)) return false
        val saves = preferences.getInt(KEY_SAVES, 0) + 1
        preferences.edit().putInt(KEY_SAVES, saves).apply()
        return saves >= PROMPT_AFTER_SAVES
    }

    /** The prompt is due (without counting an item). */
    fun isPromptDue(): Boolean =
        !preferences.getBoolean(KEY_DISABLED, false) && preferences.getInt(KEY_SAVES, 0) >= PROMPT_AFTER_SAVES

    fun disableRatingPrompt() = preferences.edit().putBoolean(KEY_DISABLED, true).apply()

    fun postponeRatingPrompt() = preferences.edit().putInt(KEY_SAVES, 0).apply()

    private companion object {
        const val PREFERENCES = "rating"
        const val KEY_DISABLED = "rating_prompt_disabled"
        const val KEY_SAVES = "rating_saves"
        const val PROMPT_AFTER_SAVES = 5
    }
}

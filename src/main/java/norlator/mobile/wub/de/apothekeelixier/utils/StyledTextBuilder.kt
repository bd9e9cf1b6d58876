/*
 * Wraps the text once in a SpannableString. Each applyStyle call adds a new TextAppearanceSpan on
 * every match and returns the builder for chaining. build returns the spanned text.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import androidx.annotation.StyleRes

/** A text with a text appearance applied to every place where a given part occurs. */
class StyledTextBuilder(private val text: String, private val context: Context) {

    private val spannable = SpannableString(text)

    fun applyStyle(substring: String, @StyleRes style: Int): StyledTextBuilder {
        // An empty part would match at every index without moving forward, so the search would
        // never end.
        if (substring.isEmpty()) return this
        var start = text.indexOf(substring)
        while (start >= 0) {
            spannable.setSpan(TextAppearanceSpan(context, style), start, start + substring.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes after each match, so overlapping occurrences are skipped: "aa" in
            // "aaa" is styled only once, at 0.
            start = text.indexOf(substring, start + substring.length)
        }
        return this
    }

    fun build(): CharSequence = spannable
}

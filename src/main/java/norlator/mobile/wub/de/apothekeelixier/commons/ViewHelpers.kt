package norlator.mobile.wub.de.apothekeelixier.commons

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ViewAnimator

/** Fades the view out and then hides it; [onStart] and [onEnd] frame the animation. */
fun View.hideAnimated(onStart: () -> Unit, onEnd: () -> Unit) {
    animate().alpha(0f)
        .withStartAction(onStart)
        .withEndAction {
            visibility = View.GONE
            alpha = 1f
            onEnd()
        }
        .start()
}

/** Runs [onSearch] on the keyboard's search action; its result tells whether it was handled. */
fun EditText.setOnSearchListener(onSearch: () -> Boolean) {
    setOnEditorActionListener { _, actionId, _ ->
        actionId == EditorInfo.IME_ACTION_SEARCH && onSearch()
    }
}

/** The text as typed, without surrounding blanks; empty for none. */
val CharSequence?.inputText: CharSequence
    get() = this?.toString()?.trim() ?: ""

fun nullToEmpty(text: CharSequence?): CharSequence = text ?: ""

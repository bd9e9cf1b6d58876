package norlator.mobile.wub.de.apothekeelixier.commons

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ViewAnimator

// Visibility of views: shown is VISIBLE, hidden is GONE.

fun View.visible() = FragmentUtils.show(this)

fun View.gone() = FragmentUtils.hide(this)

fun View.show() = FragmentUtils.show(this)

fun View.hide() = FragmentUtils.hide(this)

fun View.makeVisible() = FragmentUtils.show(this)

fun View.visibleIf(visible: Boolean) = FragmentUtils.setVisible(this, visible)

fun View.hideIf(hidden: Boolean) = FragmentUtils.setGone(this, hidden)

fun setGone(view: View?, gone: Boolean) = FragmentUtils.setGone(view, gone)

fun showView(view: View?) = FragmentUtils.show(view)

fun hideView(view: View?) = FragmentUtils.hide(view)

fun View.isHidden(): Boolean = visibility != View.VISIBLE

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

fun ViewAnimator.displayChild(index: Int) = FragmentUtils.setDisplayedChild(this, index)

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

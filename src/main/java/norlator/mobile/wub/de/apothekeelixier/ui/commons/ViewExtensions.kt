package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment

// Visibility: true is VISIBLE, false is GONE (setVisibleOrInvisible: INVISIBLE).

fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

@JvmName("setViewVisible")
fun setVisible(view: View?, visible: Boolean) = ViewUtils.setVisible(view, visible)

fun View.showIf(visible: Boolean) = ViewUtils.setVisible(this, visible)

fun View.visibleIf(visible: Boolean) = ViewUtils.setVisible(this, visible)

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

var View.visible: Boolean
    get() = ViewUtils.isVisible(this)
    @JvmName("setVisibleValue")
    set(value) = ViewUtils.setVisible(this, value)

var View.displayed: Boolean
    get() = ViewUtils.isVisible(this)
    set(value) = ViewUtils.setVisible(this, value)

var View.isVisible: Boolean
    @JvmName("isVisibleProperty")
    get() = ViewUtils.isVisible(this)
    @JvmName("setVisibleProperty")
    set(value) = ViewUtils.setVisible(this, value)

fun View.isVisible(): Boolean = ViewUtils.isVisible(this)

/** The text, or the view gone when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    ViewUtils.setVisible(this, !text.isNullOrEmpty())
}

fun TextView.setTextOrHide(text: CharSequence?) = setTextOrGone(text)

// Keyboard

fun Fragment.hideKeyboard() = ViewUtils.hideKeyboard(this)

fun Fragment.hideSoftKeyboard() = ViewUtils.hideKeyboard(this)

fun View.hideKeyboard() = ViewUtils.hideKeyboard(this)

fun Activity.hideKeyboard() = ViewUtils.hideKeyboard(this)

@JvmName("hideFragmentKeyboard")
fun hideKeyboard(fragment: Fragment) = ViewUtils.hideKeyboard(fragment)

@JvmName("hideViewKeyboard")
fun hideKeyboard(view: View?) = ViewUtils.hideKeyboard(view)

fun showKeyboard(view: View, editText: EditText) = ViewUtils.showKeyboard(view, editText)

// Sizes and children

fun Context.dpToPx(dp: Int): Int = ViewUtils.dpToPx(this, dp)

fun View.setWidth(width: Int) = ViewUtils.setWidth(this, width)

fun ViewGroup.children(): List<View> = ViewUtils.getChildren(this)

/*
 * Static helpers for Java callers covering keyboard, sizes, padding, margins and toolbars. Each
 * works only on the views it is given and keeps no state.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

/** View helpers, Java-style. */
object ViewUtils {

    @JvmStatic
    fun hideKeyboard(view: View?) {
        // A null view does nothing; the view's window token selects the window whose keyboard is
        // hidden.
        view ?: return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideKeyboard(fragment: Fragment) {
        // Uses the fragment's view, or before it has one the focused view of its activity. With
        // neither, nothing happens.
        hideKeyboard(fragment.view ?: fragment.activity?.currentFocus)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // The focused view, or else the window's decor view, supplies the token.
        hideKeyboard(activity.currentFocus ?: activity.window?.decorView)
    }

    @JvmStatic
    fun showKeyboard(view: View, editText: EditText) {
        // Focus comes first so the keyboard opens for this field; SHOW_IMPLICIT is only a request.
        editText.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The result is rounded to the nearest pixel: at density 2.625, 10 dp gives 26.25, so 26 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun getChildren(viewGroup: ViewGroup): List<View> = (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }

    @JvmStatic
    fun setPaddings(view: View, start: Int, end: Int, top: Int, bottom: Int) {
        // Start and end follow the layout direction. The argument order here differs from
        // setPaddingRelative.
        view.setPaddingRelative(start, top, end, bottom)
    }

    @JvmStatic
    fun setMaxLength(editText: EditText, maxLength: Int) {
        // Replaces every existing filter of the field with this single one.
        editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    @JvmStatic
    fun setWidth(view: View, width: Int) {
        // Without layout params, new ones are created with height WRAP_CONTENT.
        view.layoutParams = view.layoutParams?.also { it.width = width }
            ?: ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun setMarginStart(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Only margin layout params are changed; other kinds leave the view as it is.
            it.marginStart = margin
            view.layoutParams = it
        }
    }

    @JvmStatic
    fun setBackButtonVisible(toolbar: Toolbar, visible: Boolean) {
        toolbar.navigationIcon = if (visible) ContextCompat.getDrawable(toolbar.context, R.drawable.ic_arrow_back_shared) else null
    }

    /** A picker that is scrolled, not typed into. */
    @JvmStatic
    fun setupNumberPicker(numberPicker: NumberPicker) {
        numberPicker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

}

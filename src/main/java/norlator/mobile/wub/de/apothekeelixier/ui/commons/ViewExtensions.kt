package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.view.View
import android.widget.TextView

// Visibility: true is VISIBLE, false is GONE (setVisibleOrInvisible: INVISIBLE).

fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** The text, or the view gone when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    setVisible(!text.isNullOrEmpty())
}


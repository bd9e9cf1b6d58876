package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.text.Editable
import android.text.TextWatcher

/** A TextWatcher that only reports the text after a change. */
open class TextWatcherAdapter(private val onAfter: (Editable?) -> Unit = {}) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(editable: Editable?) = onAfter(editable)
}

package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout

/** Clears the input's error once the user types again. */
class PasswordTextWatcher(private val layout: ExtendedInputLayout) : (String) -> Unit {

    override fun invoke(text: String) {
        if (text.isNotEmpty()) {
            layout.error = null
        }
    }
}

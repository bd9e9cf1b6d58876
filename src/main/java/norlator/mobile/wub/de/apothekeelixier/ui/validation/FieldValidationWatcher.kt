/*
 * Shows the message of the first failing rule under an input field while the user types and when
 * the field loses focus. Each validator is paired with a string resource and checked in list
 * order. onValidationFinished gets true only when every validator passes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.validation

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.text.Editable
import android.view.View
import android.widget.TextView

import androidx.core.view.doOnDetach

import norlator.mobile.wub.de.apothekeelixier.commons.inputText
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TextWatcherAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.Validator
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class FieldValidationWatcher(
    private val inputView: ExtendedInputLayout,
    private val errorDisplay: TextView,
    private val validators: List<Pair<Validator, Int>> =
        listOf(Validator.PASSWORD to R.string.settings_export_password_error),
    private val onValidationFinished: (Boolean) -> Unit = {}
) : TextWatcherAdapter(), View.OnFocusChangeListener {

    init {
        inputView.addTextWatcher(this)
        inputView.setFocusChangeListener(this)

        inputView.doOnDetach { inputView.removeTextWatcher(this) }
    }

    private fun validate(input: CharSequence) {
        // do the validation, get the first error message if there else null
        val errorMessage = validators.firstOrNull {
            !it.first.isValid(input)
        }

        // Visibility and the callback are set before the text. On success, the previous message
        // stays set but hidden.
        errorDisplay.setVisible(errorMessage != null)
        onValidationFinished(errorMessage == null)

        errorMessage?.let { errorDisplay.setText(errorMessage.second) }
    }

    override fun afterTextChanged(editable: Editable?) {
        editable?.let { validate(editable.inputText) }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Validation runs only when the layout is not focused, judged by inputView.isFocused
        // rather than by the hasFocus argument.
        if (!inputView.isFocused)
            validate(inputView.text.inputText)
    }
}

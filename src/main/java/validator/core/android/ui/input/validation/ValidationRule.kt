package validator.core.android.ui.input.validation

import android.widget.EditText

/** A check of the text inputs of a screen that it applies to. */
interface ValidationRule {

    fun appliesTo(input: EditText): Boolean

    fun isValid(text: String): Boolean

    /** Shown on an input that fails; null shows nothing. */
    val errorMessage: CharSequence?
}

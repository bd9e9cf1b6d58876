/*
 * Applies only to PinField inputs and passes text of exactly four characters that are all digits:
 * "0427" passes, while "042" and "04a7" fail.
 */
package validator.core.android.ui.input.validation.rules

import android.content.Context
import android.widget.EditText
import com.poovam.pinedittextfield.PinField
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import validator.core.android.ui.input.validation.ValidationRule

/** A PIN field must hold exactly [PIN_LENGTH] digits. */
class PinRule(context: Context?) : ValidationRule {

    /**
     * Without a context the message is null, so a failing field shows no error text.
     */
    override val errorMessage: CharSequence? = context?.getString(R.string.security_pin_invalid)

    override fun appliesTo(input: EditText): Boolean = input is PinField

    override fun isValid(text: String): Boolean = text.length == PIN_LENGTH && text.all { it.isDigit() }

    companion object {
        const val PIN_LENGTH = 4
    }
}

package validator.core.android.ui.input.validation

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment

/** Checks the inputs of a screen against a rule. */
object FragmentValidator {

    /**
     * True when every input of the fragment's view that the rule applies to passes; the first that fails gets the
     * rule's message and the focus. A fragment without a view or without such an input fails.
     */
    @JvmStatic
    fun validate(fragment: Fragment, rule: ValidationRule): Boolean {
        val inputs = inputsOf(fragment.view ?: return false).filter(rule::appliesTo)
        val failed = inputs.firstOrNull { !rule.isValid(it.text?.toString().orEmpty()) }
        if (failed != null) {
            failed.error = rule.errorMessage
            failed.requestFocus()
        }
        return inputs.isNotEmpty() && failed == null
    }

    private fun inputsOf(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { inputsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/*
 * Shows a non-cancelable dialog for editing a name and hands the entered value back to the target
 * fragment. newInstance stores the starting name, and onCreateDialog builds the window, prefills
 * the field and wires the buttons. A text watcher keeps the save button enabled only for non-blank
 * input. saveName delivers the result through the target fragment's onActivityResult as an Intent
 * extra, then closes the dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class EditNameDialogFragment(
) : BaseDialogFragment() {

    companion object {

        private const val NAME_KEY = "NAME_KEY"

        fun newInstance(
            name: String?
        ): EditNameDialogFragment {
            return EditNameDialogFragment().withArguments(
                NAME_KEY to name
            )
        }
    }

    private val mName by argument<String?>(NAME_KEY)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The no-title feature has to be requested before setContentView on the next line, because
        // a window does not accept feature requests once its content is set.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.edit_dialog)
        // Back presses and outside taps do not close the dialog; only the cancel and save buttons
        // do.
        dialog.setCancelable(false)
        // The watcher is registered before the field is prefilled, so setText below already runs
        // it and sets the save button's initial state. For example, a null or blank name leaves
        // save disabled.
        dialog.findViewById<EditText>(R.id.check_name_edit).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateSaveButton(s, dialog.findViewById(R.id.save_button))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        dialog.findViewById<EditText>(R.id.check_name_edit).setText(mName)
        dialog.findViewById<AppCompatTextView>(R.id.cancel_button)
            .setOnClickListener { dialog.dismiss() }
        dialog.findViewById<AppCompatTextView>(R.id.save_button).setOnClickListener {
            saveName()
        }
        themer.applyLightButtonStyle(
            dialog.findViewById(R.id.cancel_button),
            dialog.findViewById(R.id.save_button)
        )
        return dialog
    }

    private fun saveName() {
        // The result goes only to a target fragment. Without one, the dialog still hides the
        // keyboard and closes, and the name is dropped.
        dialog?.let { dialog ->
            targetFragment?.let { fragment ->
                val enteredName = dialog.findViewById<EditText>(R.id.check_name_edit).text.toString()
                val result = Intent()
                result.putExtra(
                    "ENTERED_NAME_EXTRA",
                    enteredName
                )
                // Calls the target's onActivityResult directly with RESULT_OK and the request code
                // the target was registered with. The receiver reads the name under the
                // ENTERED_NAME_EXTRA key.
                fragment.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    result
                )

            }
            ViewUtils.hideKeyboard(this)
            dismiss()
        }
    }

    private fun updateSaveButton(s: Editable, addButton: View?) {
        // Trimming drops every leading and trailing character at or below a space, so input made
        // only of spaces or control characters counts as length 0. For example, "  Ab " gives 2
        // and enables the button.
        val truncatedLength = s.toString().trim { it <= ' ' }.length
        addButton?.isEnabled = truncatedLength > 0
    }
}

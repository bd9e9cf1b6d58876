package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ImportPasswordDialog(private val context: Context,
                           private val themer: ThemeColorApplier) {
    /**
     * Shows our password input dialog..
     * @param onPositive the callback which gets executed with the enter password
     * @returns a Disposable which lets you cancel/dispose the dialog if necessary.
     */
    fun showPasswordDialog(onPositive: (String) -> Unit): Disposable {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_import_password, null)

        // grab our password input Layout
        val inputLayout: ExtendedInputLayout = dialogView.findViewById(R.id.uiImportDataDialogInput)

        inputLayout.addAfterTextChangedListener(PasswordTextWatcher(inputLayout))

        themer.tintCheckBoxes(inputLayout)

        val dialogBuilder = DialogUtils.DialogFactory(dialogView.context).also { b ->
            b.setTitle(R.string.import_data_password_dialog_title)
            b.setView(dialogView)
            // The listener is left null here and set after show(), so a tap on OK with an empty
            // password does not dismiss the dialog automatically.
            b.setPositiveButton(R.string.ok_label, null)
        }

        // the buttons only exist once the dialog has been shown
        val dialog = dialogBuilder.show().also {
            it.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener clicker@{ _ ->
                val typedPassword = inputLayout.text.toString()
                // An empty password keeps the dialog open and shows an error on the input instead
                // of calling onPositive.
                if (typedPassword.isEmpty()) {
                    inputLayout.error = context.getString(R.string.import_data_password_notempty)
                    return@clicker
                }

                // The dialog closes before the callback runs, so onPositive is called at most once
                // per dialog.
                it.dismiss()
                onPositive.invoke(typedPassword)
            }
            // show and tint
            it.show()
            themer.tintDialogs(it)
        }

        // Disposing only dismisses the dialog; onPositive is not invoked.
        return Disposables.fromAction { dialog.dismiss() }
    }
}

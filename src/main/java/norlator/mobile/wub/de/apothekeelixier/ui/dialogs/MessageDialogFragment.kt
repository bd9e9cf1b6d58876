/*
 * Shows a single-message alert whose text is stored as an argument, running caller-supplied
 * lambdas on OK or on cancel; show creates and shows it only if no fragment with its class-name
 * tag is already present.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MessageDialogFragment : DialogFragment() {

    /**
     * These callbacks live only on the instance and are not put in the arguments, unlike the
     * message.
     */
    var onPositive: (DialogInterface) -> Unit = { }

    var onCancel: (DialogInterface) -> Unit = { }

    private val message: String? by argument(KEY_MSG)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = DialogUtils.DialogFactory(requireActivity())

        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.ok_label, { dialog, _ -> onPositive(dialog) })
        // Cancel covers back press or a touch outside, not the OK button.
        alertDialog.setOnCancelListener({ dialog -> onCancel(dialog) })

        return alertDialog.create()
    }

    companion object {
        fun show(
            fm: FragmentManager,
            msg: String,
            onPositiveButtonPress: (DialogInterface) -> Unit,
            onCancelListener: (DialogInterface) -> Unit
        ) {
            // When a dialog with this tag already exists the call does nothing and the given
            // lambdas are dropped.
            if (fm.findFragmentByTag(MessageDialogFragment::class.java.name)
                == null
            ) {
                val dialogFrag = MessageDialogFragment()
                dialogFrag.onPositive = onPositiveButtonPress
                dialogFrag.onCancel = onCancelListener

                dialogFrag.withArguments(KEY_MSG to msg)

                dialogFrag.show(fm, MessageDialogFragment::class.java.name)
            }
        }

        private const val KEY_MSG = "KEY_MSG"
    }
}

/*
 * Dialog that lets the user say whether a photo shows a prescription or a package. newInstance
 * stores the type's ordinal as the PHOTO_TYPE argument and shows the dialog. The dialog reads that
 * ordinal back lazily to pre-check the matching radio button. Picking a button reports the chosen
 * type to a Callback and dismisses the dialog. Cancelling reports onCanceled to the same Callback.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PhotoOptionDialog : BaseDialogFragment(R.layout.dialog_photo_option) {

    override fun onResume() {
        super.onResume()

        // Keeps the dim-behind flag but with a fully transparent dim
        val attributes = dialog?.window?.attributes
        attributes?.dimAmount = 0.0f
        attributes?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND }
        // Assigning the attributes back is what applies the changed values to the window.
        dialog?.window?.attributes = attributes
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        themer.tintRadioButtons(
            view.findViewById<AppCompatRadioButton>(R.id.prescription_radio),
            view.findViewById<AppCompatRadioButton>(R.id.package_radio)
        )

        // Any type other than PRESCRIPTION pre-checks the package button.
        val radioButton: RadioButton = when (photoType) {
            Photo.PhotoType.PRESCRIPTION -> {
                view.findViewById(R.id.prescription_radio)
            }
            else -> {
                view.findViewById(R.id.package_radio)
            }
        }
        radioButton.isChecked = true

        // The listener is attached after the initial check. This way, pre-selecting a button does
        // not at once report a choice and dismiss. Any checked id other than the prescription
        // radio maps to PACKAGE.
        view.findViewById<RadioGroup>(R.id.photo_type_radio_group)
                .setOnCheckedChangeListener { _, selectedOption ->
                    findCallback()?.onPhotoOptionSelected(
                            if (selectedOption == R.id.prescription_radio) Photo.PhotoType.PRESCRIPTION else Photo.PhotoType.PACKAGE)

                    dismiss()
                }
    }

    interface Callback {
        fun onCanceled()

        fun onPhotoOptionSelected(photoType: Photo.PhotoType)
    }

    /**
     * Looks in the target fragment, then the parent fragment, then the activity. If none
     * implements Callback, the choice is dropped, but the dialog still dismisses.
     */
    private fun findCallback(): Callback? =
            (targetFragment as? Callback) ?: (parentFragment as? Callback) ?: (activity as? Callback)

    private val photoOption: Int by argument("PHOTO_TYPE")
    /**
     * Indexes values() by the stored ordinal, so the enum order must be the same when written and
     * when read.
     */
    private val photoType by lazy { Photo.PhotoType.values()[photoOption] }

    override fun onCancel(dialog: DialogInterface) {
        findCallback()?.onCanceled()
    }

    companion object {
        /**
         * Returns the dialog after it has already been shown in fm.
         */
        fun newInstance(photoType: Photo.PhotoType, fm: FragmentManager): DialogFragment =
                PhotoOptionDialog().also { dialog ->
                    dialog.withArguments("PHOTO_TYPE" to photoType.ordinal)
                }.also { dialog ->
                        dialog.showIn(fm)
                }
    }
}

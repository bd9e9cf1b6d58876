/*
 * Shows a drug's package PZNs as a list dialog and reports a row tap or a cancel to whichever host
 * implements Callback. The drug travels in the fragment arguments set by create, so the framework
 * restores it when the dialog is recreated. onCreateDialog reads the drug back and builds the rows
 * from the same pzns list that the click index is looked up in.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Lets the user pick one package of a drug with several package sizes, by PZN. The choice goes
 * to the target fragment (or the parent, or the activity) as [Callback].
 */
class DrugPackagesDialog : DialogFragment() {

    interface Callback {
        fun onDrugSelected(pzn: String)
        fun onCanceled()
    }

    /**
     * Read from the arguments on each access; a dialog built without create has no arguments, and
     * requireArguments then throws.
     */
    private val drug: Drug get() = requireArguments().getParcelable(KEY_DRUG)!!

    /**
     * Looked up on every call, in this order; when no host implements Callback, taps and cancels
     * are dropped.
     */
    private val callback: Callback?
        get() = (targetFragment as? Callback) ?: (parentFragment as? Callback) ?: (activity as? Callback)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Families without a PZN are skipped, so row indexes follow this list, not productFams:
        // with PZNs [a, null, b] the rows are a and b, and a tap on row 1 sends b.
        val pzns = drug.details.productFams.mapNotNull { it.pzn }
        return requireContext().styledAlertDialog()
            .setTitle(drug.name)
            .setItems(pzns.map { "PZN $it" }.toTypedArray()) { _, which -> callback?.onDrugSelected(pzns[which]) }
            .setNegativeButton(R.string.cancel_label) { _, _ -> callback?.onCanceled() }
            .create()
    }

    /**
     * A back press or an outside tap cancels the dialog without the negative button, so the
     * callback is told here as well.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCanceled()
    }

    companion object {
        private const val KEY_DRUG = "KEY_DRUG"

        fun create(drug: Drug): DrugPackagesDialog = DrugPackagesDialog().apply {
            arguments = Bundle().apply { putParcelable(KEY_DRUG, drug) }
        }
    }
}

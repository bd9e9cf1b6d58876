/*
 * Shows the dialog_no_pharmacy layout as a dialog that cannot be cancelled by back press or an
 * outside touch. The only listener wired here opens the pharmacy search screen. The Launcher adds
 * at most one instance, using the class name as the fragment tag.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchScreen
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

class NoPharmacyDialog : BaseDialogFragment(R.layout.dialog_no_pharmacy) {

    @Inject lateinit var pharmacySearchSreen: PharmacySearchScreen

    companion object Launcher {
        fun show(fm: FragmentManager) {
            // Skips showing when a fragment with this tag is already registered, so repeated calls
            // do not stack dialogs.
            if (fm.findFragmentByTag(NoPharmacyDialog::class.java.name) == null) {
                NoPharmacyDialog().show(
                    fm,
                    NoPharmacyDialog::class.java.name
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Once this is set, the reselect click does not dismiss the dialog either, so it stays
        // until closed by other code.
        isCancelable = false

        requireView().findViewById<TextView>(R.id.uiNoPharmacyReselect).apply {
            setOnClickListener { pharmacySearchSreen.open() }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Makes the window background transparent before the base class inflates the layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() = super.onDestroyView()
}

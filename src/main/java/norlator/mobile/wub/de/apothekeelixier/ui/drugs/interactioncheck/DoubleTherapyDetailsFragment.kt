/*
 * Shows the details of a duplicate-therapy finding, either as a full-screen dialog or embedded as
 * a plain fragment. newInstance stores the treatment and the mode flag as arguments. onCreate
 * turns the flag into showsDialog, onCreateView and onStart shape the view and window for the
 * chosen mode, and onViewCreated fills in the texts. The texts come from two sources: the names of
 * the first two drugs of the treatment, and HTML snippets read from AppPreferences, which must be
 * injected before populateViews runs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DrugDuplicatedTreatments
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DuplicateTreatment
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.StyledTextBuilder
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import javax.inject.Inject
import kotlinx.android.synthetic.main.dialog_double_therapy_details.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DoubleTherapyDetailsFragment : BaseDialogFragment() {

    companion object {
        private const val TREATMENT_KEY = "TREATMENT_KEY"
        private const val AS_FRAGMENT = "AS_FRAGMENT"

        /**
         * asFragment defaults to false, so callers that omit it get the dialog form with its title
         * bar and close button.
         */
        fun newInstance(treatment: DuplicateTreatment, asFragment: Boolean = false) =
            DoubleTherapyDetailsFragment().withArguments(
                TREATMENT_KEY to treatment,
                AS_FRAGMENT to asFragment
            )
    }

    @Inject
    lateinit var mAppPreferences: AppPreferences

    private val treatment by argument<DuplicateTreatment>(
        TREATMENT_KEY
    )

    private val asFragment by argument<Boolean>(
        AS_FRAGMENT
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The third argument is the inverse of the mode flag, so the layout is attached to the
        // container only in dialog mode.
        val view: View =
            inflater.inflate(R.layout.dialog_double_therapy_details, container, !asFragment)
        // In embedded mode there is no dialog and the null check skips this. In dialog mode it
        // drops the platform title, and the layout's own title bar is used instead.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen and makes its background transparent, so
        // only the layout's own background shows. Embedded mode has no window and skips this.
        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateViews()
        // The title bar holding the close button is shown only in dialog mode.
        requireView().uiDialogTitleBar.setVisible(!asFragment)
        requireView().dialog_close.setOnClickListener {
            dismissDialog()
        }
    }

    private fun dismissDialog() {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog would be created, so that asFragment = true keeps the
        // fragment from opening a dialog window at all.
        showsDialog = !asFragment
    }

    private fun populateViews() {
        // Needs at least two entries in drugs, both of type DrugDuplicatedTreatments. Fewer
        // entries or another type throws here.
        val drug1 = (treatment.drugs[0] as DrugDuplicatedTreatments).name
        val drug2 = (treatment.drugs[1] as DrugDuplicatedTreatments).name
        // A missing preference key yields an empty string, so the view stays blank instead of
        // failing. The values are parsed as HTML.
        val hints = Html.fromHtml(mAppPreferences.getString("wwc.apps.head-hint") ?: "")
        val introText =
            Html.fromHtml(mAppPreferences.getString("wwc.double_therapie.intro") ?: "")
        val expText =
            Html.fromHtml(mAppPreferences.getString("wwc.double_therapie.explanation") ?: "")
        // Formats the string resource with both names, then applies the severity marking style to
        // each name within that sentence.
        val affectedText = StyledTextBuilder(
            getString(
                R.string.wwc_duplicate_therapy, drug1, drug2
            ), context!!
        ).apply {
            applyStyle(drug1!!, R.style.Severity2DrugNameMarking)
            applyStyle(drug2!!, R.style.Severity2DrugNameMarking)
        }.build()

        // Unlike the other preference texts, the warning is shown as raw text without HTML
        // parsing.
        val warning = mAppPreferences.getString("wwc.warning") ?: ""
        requireView().card_hint.text = hints
        requireView().hint_significance.text = introText
        requireView().hint_subject.text = affectedText
        requireView().hint_details.text = expText
        requireView().hint_warning.text = warning


    }
}

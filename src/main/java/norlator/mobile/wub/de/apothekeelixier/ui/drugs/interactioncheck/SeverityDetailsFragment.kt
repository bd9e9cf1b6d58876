/*
 * Shows what an interaction warning means and which drugs it concerns, either as a dialog or
 * embedded in a container. The subclasses supply the meaning text, the subject text and the style
 * that marks drug names. Their newInstance factories put the Interaction and the asFragment flag
 * into the arguments, and the delegates read them back. onCreate chooses dialog or embedded from
 * the flag, onCreateView inflates the shared layout, and onViewCreated fills it from the
 * interaction and from preference texts.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import kotlinx.android.synthetic.main.dialog_double_therapy_details.view.*
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.Interaction
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.StyledTextBuilder
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * The details of an interaction warning, as a dialog or (asFragment) in the right pane on tablets: what the
 * severity means and the drugs that interact, in the layout of the double-therapy details.
 */
abstract class SeverityDetailsFragment(
    @StringRes private val meaning: Int,
    @StringRes private val subject: Int,
    @StyleRes private val nameStyle: Int
) : BaseDialogFragment() {

    /**
     * Read in onViewCreated, so it has to be injected before the view is created.
     */
    @Inject
    lateinit var appPreferences: AppPreferences

    /**
     * Read from the arguments under INTERACTION_KEY, where newInstance puts it.
     */
    private val interaction by argument<Interaction>(INTERACTION_KEY)

    /**
     * False, the factories' default, shows a dialog; true embeds the layout without its title bar.
     */
    private val asFragment by argument<Boolean>(AS_FRAGMENT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog or view is built, because DialogFragment reads
        // showsDialog when it sets them up.
        showsDialog = !asFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // dialog is null when the fragment is embedded, so this only removes the window title of a
        // dialog, whose layout brings its own title bar.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_double_therapy_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drugs without a name are left out, so drugs named A, none and B give the names A and B.
        val names = interaction.drugs.mapNotNull { it.name }
        // The names, joined by the separator text, fill in the subject resource; each name is then
        // marked with nameStyle.
        val subjectText = StyledTextBuilder(getString(subject, names.joinToString(getString(R.string.wwc_drug_separator))), requireContext())
            .apply { names.forEach { applyStyle(it, nameStyle) } }
            .build()
        // A missing preference gives an empty text rather than null.
        view.card_hint.text = Html.fromHtml(appPreferences.getString("wwc.apps.head-hint") ?: "")
        view.hint_significance.setText(meaning)
        view.hint_subject.text = subjectText
        view.hint_details.text = Html.fromHtml(appPreferences.getString("wwc.result.explanation") ?: "")
        view.hint_warning.text = appPreferences.getString("wwc.warning") ?: ""
        view.uiDialogTitleBar.setVisible(!asFragment)
        view.dialog_close.setOnClickListener { dismiss() }
    }

    companion object {
        const val INTERACTION_KEY = "INTERACTION_KEY"
        const val AS_FRAGMENT = "AS_FRAGMENT"
    }
}

/** A severe interaction (severity 1). */
class Severity1DetailsFragment : SeverityDetailsFragment(
    R.string.wwc_severity1_meaning, R.string.wwc_severity1_subject, R.style.Severity1DrugNameMarking
) {
    companion object {
        fun newInstance(interaction: Interaction, asFragment: Boolean = false) =
            Severity1DetailsFragment().withArguments(INTERACTION_KEY to interaction, AS_FRAGMENT to asFragment)
    }
}

/** A moderate interaction (severity 2). */
class Severity2DetailsFragment : SeverityDetailsFragment(
    R.string.wwc_severity2_meaning, R.string.wwc_severity2_subject, R.style.Severity2DrugNameMarking
) {
    companion object {
        fun newInstance(interaction: Interaction, asFragment: Boolean = false) =
            Severity2DetailsFragment().withArguments(INTERACTION_KEY to interaction, AS_FRAGMENT to asFragment)
    }
}

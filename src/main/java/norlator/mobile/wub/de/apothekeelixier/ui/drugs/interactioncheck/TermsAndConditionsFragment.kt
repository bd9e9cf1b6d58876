/*
 * Displays legal text given as HTML and, unless running in text-only mode, lets the user accept
 * it. The arguments carry the mode flag and the text. onViewCreated hides the accept button in
 * text-only mode, renders the HTML with remote images, wires navigation to decline and wires the
 * email button to sending the text. Accept, decline and cancel all pass through notifyCallback,
 * and only an acceptance outside text-only mode reaches a Callback, looked up on the target
 * fragment, the parent fragment and the activity, in that order.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import norlator.mobile.wub.de.apothekeelixier.utils.sendEmail
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setupToolbar
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import kotlinx.android.synthetic.main.fragment_terms_and_conditions.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter

class TermsAndConditionsFragment : BaseFragment2(
    R.layout.fragment_terms_and_conditions
) {

    /**
     * Implemented by whichever component must learn of an acceptance; a decline is never reported
     * through it.
     */
    interface Callback {
        fun onTermsAndConditionsAccepted()
    }

    companion object {

        private const val FLG_ONLY_TEXT = "FLG_ONLY_TEXT"
        private const val LEGAL_TEXT = "LEGAL_TEXT"

        fun newInstance(flgOnlyText: Boolean, legalText: String?) =
            TermsAndConditionsFragment().withArguments(
                FLG_ONLY_TEXT to flgOnlyText,
                LEGAL_TEXT to legalText
            )
    }


    private val flgOnlyText by argument<Boolean>(FLG_ONLY_TEXT)
    private val legalText by argument<String?>(LEGAL_TEXT)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // showsDialog is passed on, so the toolbar is set up according to whether the fragment is
        // shown as a dialog.
        requireView().toolbar.setupToolbar(showsDialog)
        requireView().toolbar.setNavigationOnClickListener {
            decline()
        }
        requireView().btnAccept.isVisible = !flgOnlyText
        requireView().btnAccept.setOnClickListener {
            accept()
        }
        requireView().sendByEmail.setOnClickListener {
            showTermsDialog()
        }

        // With no legal text the view stays empty.
        legalText?.let {
            requireView().legalTextView.setHtml(
                it,
                HtmlHttpImageGetter(requireView().legalTextView)
            )

        }
        themer.styleButton(requireView().btnAccept)
    }

    private fun showTermsDialog() {
        // The HTML is stripped to plain text for the body, with a null text becoming an empty
        // string. Any text the helper hands back is shown as a short toast.
        sendEmail(
            requireContext(),
            "",
            requireContext().resources.getString(R.string.interactioncheck_terms_menu_title),
            Html.fromHtml(legalText.orEmpty()).toString()
        ) { text ->
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dismissing by back press or outside tap counts as a decline.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        notifyCallback(false)
    }

    private fun decline() {
        notifyCallback(false)
        dismiss()
    }

    private fun accept() {
        notifyCallback(true)
        dismiss()
    }

    private fun notifyCallback(flgAccepted: Boolean) {

        // Text-only mode just shows the text, so no outcome is reported.
        if (flgOnlyText) {
            return
        }
        if (flgAccepted) {
            findCallback()?.onTermsAndConditionsAccepted()
        }
    }

    /**
     * The first match wins. If none of the three implements Callback, the acceptance reaches no
     * one.
     */
    private fun findCallback() =
        targetFragment as? Callback ?: parentFragment as? Callback ?: activity as? Callback
}

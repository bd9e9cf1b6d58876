/*
 * Shows the pharmacy search help as its own screen, with a toolbar, a close button and a text view
 * filled from an HTML string resource. The layout is handed to `BaseActivity` through its
 * constructor, and `FragmentHelper.applyTransition` is called both when the screen opens and after
 * it finishes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import kotlinx.android.synthetic.main.fragment_pharmacy_search_help.toolbar
import kotlinx.android.synthetic.main.fragment_pharmacy_search_help.toolbarCloseBtn
import kotlinx.android.synthetic.main.fragment_pharmacy_search_help.uiPharmacySearchHelpText
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class PharmacySearchHelpActivity : BaseActivity(R.layout.fragment_pharmacy_search_help) {

    /**
     * The close button calls `finish`, so the transition is applied after `super.finish` on that
     * exit path.
     */
    override fun finish() {
        super.finish()
        FragmentHelper.applyTransition(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FragmentHelper.applyTransition(this)

        setSupportActionBar(toolbar)

        toolbarCloseBtn.setOnClickListener {
            finish()
        }

        val textView: TextView = this.uiPharmacySearchHelpText
        val html = getString(R.string.pharmacy_search_help_text)

        // The help string resource is parsed as HTML with the single-argument `fromHtml`, and the
        // deprecation warning is suppressed.
        @Suppress("DEPRECATION")
        textView.text = Html.fromHtml(html)
    }
}

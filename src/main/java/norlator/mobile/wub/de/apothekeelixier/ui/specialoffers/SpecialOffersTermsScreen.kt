package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import androidx.fragment.app.Fragment
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Shows the terms of the special offers over [show]'s fragment, which hears of their acceptance as the terms' parent
 * (its TermsAndConditionsFragment.Callback); without [requireAcceptance] only the text is shown.
 */
class SpecialOffersTermsScreen @Inject constructor() {

    fun show(fragment: Fragment, requireAcceptance: Boolean): Disposable {
        val terms = TermsAndConditionsFragment.newInstance(!requireAcceptance, fragment.getString(R.string.special_offers_terms_text))
        terms.showIn(fragment.childFragmentManager)
        return Disposables.fromAction { terms.dismissAllowingStateLoss() }
    }
}

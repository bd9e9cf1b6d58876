/*
 * Shows the reservation terms and conditions for the given fragment. The terms fragment is created
 * without the first option, titled from a resource, targeted at that fragment and shown in its
 * fragment manager. The caller gets a Disposable whose disposal dismisses it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.commons.withTarget
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PreorderTermsDialog(private val preorderFragment: Fragment) {

    /**
     * The !! throws if the fragment is not attached, so showTermsAndConditions must only be called
     * while it is.
     */
    private val fragmentManager: FragmentManager
        get() = preorderFragment.fragmentManager!!

    private val termsLabel get() = preorderFragment.getString(R.string.reservation_terms_and_conditions)

    fun showTermsAndConditions(): Disposable {
        val termsFragment = TermsAndConditionsFragment.newInstance(false, termsLabel)
        termsFragment.withTarget(preorderFragment)

        termsFragment.showIn(fragmentManager)

        // Disposing dismisses this exact instance, so calling it after the dialog has closed still
        // goes through dismiss.
        return Disposables.fromAction { termsFragment.dismiss() }
    }
}

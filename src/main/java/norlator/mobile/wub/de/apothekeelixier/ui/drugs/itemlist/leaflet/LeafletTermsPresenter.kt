package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Shows the terms of the leaflet search to accept; their acceptance goes to [show]'s fragment (its
 * TermsAndConditionsFragment.Callback), and [show]'s action runs once the terms screen has closed.
 */
class LeafletTermsPresenter @Inject constructor(private val appPreferences: AppPreferences) {

    fun show(fragment: Fragment, onClosed: () -> Unit) {
        val manager = fragment.parentFragmentManager
        manager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is TermsAndConditionsFragment) {
                    fm.unregisterFragmentLifecycleCallbacks(this)
                    onClosed()
                }
            }
        }, false)
        TermsAndConditionsFragment.newInstance(false, appPreferences.getString("leaflet.terms") ?: fragment.getString(R.string.leaflet_terms_text)).apply {
            setTargetFragment(fragment, 0)
            show(manager, TermsAndConditionsFragment::class.java.name)
        }
    }
}

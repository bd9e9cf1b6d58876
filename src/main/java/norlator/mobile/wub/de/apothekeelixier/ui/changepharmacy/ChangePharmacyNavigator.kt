/*
 * Carries out the screen's navigation on one FragmentManager. List and map fragments are swapped
 * in the content container without a back-stack entry. Pharmacy details are pushed into the
 * details container with a back-stack entry, so popping the back stack is how they are hidden. The
 * stored Context is used only to start StartActivity.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.PharmacyDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentRightAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * This class is a implementation for ChangePharmacyScreenNavigation, which uses a FragmentManager
 * for handling the state of the navigation controller, as well as context for restarting the app
 * */
class ChangePharmacyNavigator constructor(
    private val fragmentManager: FragmentManager,
    private val context: Context)
    : ChangePharmacyScreenNavigation {

    @IdRes
    private val detailsContainerId = R.id.uiChangePharmacyDetailsContainer
    @IdRes
    private val contentContainerId =  R.id.uiChangePharmacyContentContainer

    override fun getDisplaysPharmacyDetails(): Boolean {
        // Visibility is decided by the details fragment itself, so an attached fragment whose
        // details are not shown still counts as hidden.
        val currentFragment = fragmentManager.findFragmentById(detailsContainerId)
        return if (currentFragment is PharmacyDetailsFragment) {
            currentFragment.isDetailsShown()
        } else false
    }

    override fun displayPharmacy(pharmacy: PharmacySearch) {
        // Any open details are popped first, so selecting a second pharmacy replaces the first
        // entry instead of stacking a second one on top.
        hidePharmacyDetails()
        val fragmentToBeDisplayed = PharmacyDetailsFragment.newInstance(pharmacy)
        FragmentReplacer(
            fragmentManager,
            fragmentToBeDisplayed,
            detailsContainerId,
            addToBackStack = true)
            .show(SlideUpAnimator.INSTANCE)
    }

    override fun hidePharmacyDetails(): Boolean {
        return if (getDisplaysPharmacyDetails()) {
            // Returns whether a back-stack entry was actually popped, which decides whether the
            // back press was consumed.
            fragmentManager.popBackStackImmediate()
        } else false
    }

    override fun showMap() {
        // Without this check each mode emission would replace the fragment with a fresh one and
        // replay the slide animation.
        if (isMapShown()) {
            return
        }
        // No back-stack entry, so back never switches between map and list.
        FragmentReplacer(
            fragmentManager,
            ChangePharmacyFragment2.create(),
            contentContainerId,
            addToBackStack = false)
            .show(FragmentRightAnimator.INSTANCE)
    }

    override fun showList() {
        if (isListShown()) {
            return
        }
        FragmentReplacer(
            fragmentManager,
            ChangePharmacyFragment(),
            contentContainerId,
            addToBackStack = false)
            .show(FragmentRightAnimator.INSTANCE)
    }

    override fun restartApp() {
        StartActivity.start(context)
    }

    private fun isListShown(): Boolean
            = fragmentManager.findFragmentById(contentContainerId) is ChangePharmacyFragment

    private fun isMapShown(): Boolean
            = fragmentManager.findFragmentById(contentContainerId) is ChangePharmacyFragment2
}

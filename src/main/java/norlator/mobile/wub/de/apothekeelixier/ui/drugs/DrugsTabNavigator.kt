/*
 * Opens a drugs tab. If the fragment that FragmentUtils2 reports as current is a DrugsFragment,
 * only that fragment's tab is switched. Otherwise a new DrugsFragment preset to the tab is shown
 * in the container with a slide-up animation.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugsTabNavigator(private val fragmentManager: FragmentManager,
                        private val containerId: Int = R.id.mainViewFragmentsContainer) {

    fun navigateToTab(tab: DrugsFragment.DrugsTab) {
        if (FragmentUtils2.getCurrentFragment(fragmentManager) is DrugsFragment) {
            (FragmentUtils2.getCurrentFragment(fragmentManager) as DrugsFragment).selectTab(tab)
        } else {
            // The tab travels as a fragment argument and takes effect on the new fragment's first
            // resume.
            FragmentReplacer(fragmentManager, DrugsFragment.newInstance(tab), containerId)
                    .show(SlideUpAnimator.INSTANCE)
        }
    }
}

/*
 * Shows one onboarding page from the OnboardingPageInfo set by OnboardingActivity: skip appears on
 * every page except the last and start only on the last, and both end onboarding through the host
 * activity.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

import android.os.Bundle
import android.view.View

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment

import norlator.mobile.wub.de.apothekeelixier.commons.argument

import kotlinx.android.synthetic.main.fragment_onboarding_page.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class OnboardingPageFragment : BaseFragment(R.layout.fragment_onboarding_page) {

    private val pageInfo: OnboardingPageInfo by argument("EXTRA_ONBOARDING_DATA")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        uiOnboardingImage
                .apply { setImageResource(pageInfo.imageRes) }
        uiOnboardingTitle
                .apply { setText(pageInfo.titleRes) }

        uiOnboardingSkip.run {
            setVisible(!pageInfo.isLast)
            setOnClickListener { finishOnboarding() }
        }
        uiOnboardingStart.run {
            setVisible(pageInfo.isLast)
            isActivated = true
            setOnClickListener { finishOnboarding() }
            themer.styleButton(this)
        }

    }

    /**
     * The cast requires the host to be an OnboardingActivity or a subclass; any other host throws
     * ClassCastException.
     */
    private fun finishOnboarding() {
        (activity as OnboardingActivity).completeOnboarding()
    }
}

/*
 * Shows the onboarding pager and records completion. onCreate sets the background, stops early if
 * the orientation check fails, and otherwise applies the transition, the day theme and the
 * indicator tint; onStart builds a fresh adapter from the male or female page list on every start.
 * Back presses and the page buttons both call completeOnboarding, which marks onboarding done and
 * then finishes, and finish applies the transition again. createIntent picks this class or
 * OnboardingActivityL from an App flag.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import norlator.mobile.wub.de.apothekeelixier.App
import norlator.mobile.wub.de.apothekeelixier.commons.applyBackgroundColor
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.createPagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.utils.AppFlavor

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_onboarding.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class OnboardingActivity : BaseActivity(R.layout.activity_onboarding) {

    @Inject
    lateinit var onboardingManager: OnboardingManager

    private fun navigateAfterOnboarding() {
        // Tablets call applyTransition without the boolean and phones pass true; this runs from
        // onCreate and after finish.
        if(isTablet()){
            FragmentHelper.applyTransition(this)
        }else{
            FragmentHelper.applyTransition(this, true)
        }

    }

    private fun setupPager() {
        // When the check fails, no adapter is set and the pager and indicator are not made visible
        // here.
        if (!isInCorrectOrientation()) {
            return
        }

        // Each page goes into a new fragment under the key EXTRA_ONBOARDING_DATA, which must match
        // the key read by OnboardingPageFragment's argument delegate.
        val pagesAdapter = createPagerAdapter(supportFragmentManager, if (AppFlavor.isFemaleVariant()) femalePages else malePages) { _, info ->
            OnboardingPageFragment().apply { arguments = bundleOf("EXTRA_ONBOARDING_DATA" to info) }
        }

        // The adapter is set, then the pager and indicator are shown.
        uiOnboardingPager.adapter = pagesAdapter
        uiOnboardingPager.setVisible(true)
        uiOnboardingPagerIndicator.setVisible(true)
    }

    fun completeOnboarding() {
        // Recorded before finish, since finish also navigates away.
        onboardingManager.markOnboardingCompleted()
        finish()
    }

    override fun finish() {
        super.finish()
        navigateAfterOnboarding()
    }

    /**
     * Back does not step through pages; it ends onboarding like the skip button.
     */
    override fun onBackPressed() {
        completeOnboarding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyBackgroundColor(this, ContextCompat.getColor(this, R.color.background))

        if (!isInCorrectOrientation()) {
            return
        }

        navigateAfterOnboarding()

        // The day theme is applied unless uiMode's night bits say night.
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            FragmentUtils.applyDayTheme(this)
        }

        themer.tintPageIndicators(uiOnboardingPagerIndicator)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        setupPager()
    }

    companion object {

        /**
         * The third argument true marks the last page, where the fragment shows start instead of
         * skip.
         */
        private val malePages: List<OnboardingPageInfo> = listOf(
                OnboardingPageInfo(
                        R.drawable.ic_doctor_male_2,
                        R.string.onboarding_message_2
                ),
                OnboardingPageInfo(
                        R.drawable.ic_nurse_female,
                        R.string.onboarding_message_3
                ),
                OnboardingPageInfo(
                        R.drawable.ic_doctor_male,
                        R.string.onboarding_message_4,
                        true
                )
        )

        private val femalePages: List<OnboardingPageInfo> = listOf(
                OnboardingPageInfo(
                        R.drawable.ic_doctor_female_2,
                        R.string.onboarding_message_1
                ),
                OnboardingPageInfo(
                        R.drawable.ic_doctor_male_2,
                        R.string.onboarding_message_2
                ),
                OnboardingPageInfo(
                        R.drawable.ic_nurse_female,
                        R.string.onboarding_message_3,
                        true
                )
        )

        @JvmStatic
        fun createIntent(context: Context): Intent {
            val activityClass = if (App.instance().useOnboardingL()) {
                OnboardingActivityL::class.java
            } else {
                OnboardingActivity::class.java
            }

            // CLEAR_TOP with SINGLE_TOP removes activities above a running instance and delivers
            // the intent to its onNewIntent rather than creating a new one when it is on top.
            return Intent(context, activityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }
    }
}

/*
 * Renders one tutorial page from the model in its arguments, setting the image, title and text
 * from the model's resource ids. The isLast flag decides which exit control appears: the last page
 * shows an activated close button, and every other page shows only the skip button. Both buttons
 * end the whole tutorial through the hosting activity, not just the current page.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.os.Bundle
import android.view.View
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArTutorialActivity.ArTutorialPageModel
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import kotlinx.android.synthetic.main.fragment_ar_tutorial_page.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArTutorialPageFragment : BaseFragment(R.layout.fragment_ar_tutorial_page) {

    /**
     * This key must equal the one ArTutorialActivity.setupPager uses when it builds the argument
     * Bundle.
     */
    private val pageInfo by argument<ArTutorialPageModel>("EXTRA_TUTORIAL_DATA")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        uiArTutorialImage.setImageResource(pageInfo.imageRes)
        uiArTutorialPageText.setText(pageInfo.textRes)
        uiArTutorialPageTitle.setText(pageInfo.titleRes)

        uiArTutorialPageClose.also {
            // One flag drives both visibility and the activated state: isLast true shows the
            // button activated, and false hides it.
            with(pageInfo.isLast) { it.setVisible(this); it.isActivated = this }
            themer.styleButton(it)
            it.setOnClickListener { closePage() }
        }

        uiArTutorialSkip.also {
            // This is the inverse of the close button, so exactly one of the two controls is
            // visible on each page.
            it.setVisible(!pageInfo.isLast)
            it.setOnClickListener { closePage() }
        }
    }

    /**
     * If the fragment is not attached to an ArTutorialActivity, the cast yields null and the click
     * does nothing.
     */
    private fun closePage() {
        (activity as? ArTutorialActivity)?.closeTutorial()
    }
}

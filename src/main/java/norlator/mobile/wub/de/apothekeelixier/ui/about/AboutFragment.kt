/*
 * Shows the about screen: an info text built from the app name and installed version, and a
 * license view that opens the open-source licenses list. onViewCreated sets up the click listener,
 * the text and the button style, and onDestroyView clears that listener.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.transition.TransitionManager

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AboutFragment : BaseFragment(R.layout.fragment_about) {

  /**
   * Read through the hosting activity, so this throws if the fragment is not attached.
   */
  private fun getAppName(): CharSequence = requireActivity().getText(R.string.app_name)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<AppCompatTextView>(R.id.uiAboutShowLicense).setOnClickListener {
      // Opens the Play services screen that lists the bundled open-source licenses.
      startActivity(Intent(requireContext(), OssLicensesMenuActivity::class.java))
    }

    // Must run before the info text is set so that this change is captured and animated.
    TransitionManager.beginDelayedTransition(view as ViewGroup)
    // The format string takes the app name and the installed version. Both must match its
    // placeholders.
    val string = requireActivity().getString(R.string.about_licenses_info, getAppName(), requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0).versionName)
    val uiAboutInfo = requireView().findViewById<TextView>(R.id.uiAboutInfo)
    uiAboutInfo.text = string

    // Styles the license view as a light button using the base fragment's themer.
    themer
        .applyLightButtonStyle(requireView().findViewById<AppCompatTextView>(R.id.uiAboutShowLicense))
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops the listener, whose lambda captures this fragment, when the view goes away.
    requireView().findViewById<AppCompatTextView>(R.id.uiAboutShowLicense)
        .setOnClickListener(null)
  }

}

/*
 * Shows a rating prompt with four choices, each of which records a tracking event, updates the
 * rating manager and dismisses the dialog. Like, dislike and never disable future prompts, while
 * later, or cancelling the dialog, only postpones it. The companion show function keeps at most
 * one instance per fragment manager by tagging it with the class name.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.rating

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Asks the user to rate the app; a dislike opens the mail navigation instead of the store.
 */
class ErrorDialogs : BaseDialogFragment(R.layout.dialog_rating) {
	
	/**
	 * Injected before use; reading it while still unset throws
	 * UninitializedPropertyAccessException, which onCancel and the click handlers rely on not
	 * happening.
	 */
	@Inject
	lateinit var ratingManager: RatingManager
	
	@Inject
	lateinit var intentActions: ExternalAppLauncher
	
	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
		trackingManager.trackRatingDialogShown()
		
		requireView().findViewById<TextView>(R.id.uiRatingLike).setOnClickListener {
			trackingManager.trackRatingLike()
			
			ratingManager.disableRatingPrompt()
			intentActions.openAppStore(requireContext().packageName)
			// Allows the dismissal to go through even after the host state was saved, instead of
			// throwing.
			dismissAllowingStateLoss()
		}
		requireView().findViewById<TextView>(R.id.uiRatingDislike).setOnClickListener {
			trackingManager.trackRatingDislike()
			
			ratingManager.disableRatingPrompt()
			// Starts MainActivity with the mail navigation URI string resolved from the resource
			// id, so the user can write feedback rather than rate.
			MainActivity.launch(activity!!, getString(AppNavigation.MAIL.intentNavigationUri))
			dismissAllowingStateLoss()
		}
		requireView().findViewById<TextView>(R.id.uiRatingNever).setOnClickListener {
			trackingManager.trackRatingNever()
			
			ratingManager.disableRatingPrompt()
			dismissAllowingStateLoss()
		}
		requireView().findViewById<TextView>(R.id.uiRatingLater).setOnClickListener {
			trackingManager.trackRatingLater()
			
			// Later is the only button that keeps the prompt alive for a future showing.
			ratingManager.postponeRatingPrompt()
			dismissAllowingStateLoss()
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// A transparent window background leaves only the inflated rating layout visible.
		dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		return super.onCreateView(inflater, container, savedInstanceState)
	}
	
	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		// Cancelling is treated like Later, so the prompt can return.
		ratingManager.postponeRatingPrompt()
	}
	
	companion object {
		fun show(fm: FragmentManager) {
			// Returns early if a dialog with this tag is already attached, so repeated calls never
			// stack duplicates.
			if (fm.findFragmentByTag(ErrorDialogs::class.java.name) != null) return
			ErrorDialogs().show(fm, ErrorDialogs::class.java.name)
		}
	}
}

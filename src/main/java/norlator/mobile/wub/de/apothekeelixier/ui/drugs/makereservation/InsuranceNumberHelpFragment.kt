/*
 * Shows a help dialog about the insurance number that its close icon dismisses. Views are looked
 * up through a cache that is filled lazily and emptied in onDestroyView.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.core.content.ContextCompat

import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class InsuranceNumberHelpFragment: BaseDialogFragment(R.layout.fragment_insurance_number_help) {

	//region Dialog
	override fun onStart() {
		super.onStart()
		// dialog is null when the fragment is not shown as a dialog, and the background is then
		// left unchanged.
		val window = dialog?.window
		window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.dialog_rect))

	}
	//endregion

		//region UI
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
		(getCachedView(R.id.uiClose) as ImageView).setOnClickListener {
			dismiss()
		}
	}
	//endregion

	//region UI cache
	private var viewCache: HashMap<Int, View?>? = null

	override fun clearViewCache() {
		viewCache?.clear()
	}

	/**
	 * Returns null before the view exists or after it is destroyed. A view that is not found is
	 * looked up again on each call.
	 */
	fun getCachedView(id: Int): View? {
		if (viewCache == null) {
			viewCache = HashMap()
		}
		var view: View? = viewCache!![id]
		if (view == null) {
			val root = this.view ?: return null
			view = root.findViewById(id)
			viewCache!![id] = view
		}
		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearViewCache()
	}
	//endregion

}

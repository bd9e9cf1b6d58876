/*
 * Shows a full-screen, non-cancelable splash dialog that either loads a remote image chosen for
 * the screen width or falls back to bundled logo views. The SplashScreen arrives through the
 * fragment arguments set by newInstance and is checked in onStart. An enabled one goes through
 * pickSplashImage, which may defer to pickWidestImage, and Glide then loads the chosen URL into
 * the image view. A failed load dismisses the dialog itself, while no path in this class dismisses
 * it after a successful load or the default display.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.SplashScreen
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseStyledDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import kotlin.jvm.JvmStatic
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.screenSize
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

/**
 * Dialog showing the pharmacy's splash screen image, or the default logo
 * when no enabled splash screen was passed in the arguments.
 * Use the [SplashDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SplashDialogFragment : BaseStyledDialogFragment(R.layout.splash_screen_dialog_fragment) {
	
	/**
	 * Nullable because newInstance accepts null.
	 */
	private val splash by argument<SplashScreen>(SPLASH_SCREEN)
	
	override fun onStart() {
		super.onStart()
		// Both a null and a disabled splash screen take the default branch.
		if (splash?.isEnabled == true) {
			showRemoteSplash()
		} else {
			showDefaultSplash()
		}
		
	}
	
	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		// Both the dialog and the fragment are made non-cancelable so back presses and outside
		// touches cannot close the splash.
		dialog?.setCancelable(false)
		setCancelable(false)
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		setDialogStyle(R.style.SplashDialog)
		return super.onCreateDialog(savedInstanceState).apply {
			window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			// Clearing the dim flag keeps the screen behind from being darkened, and the next line
			// stretches the window to the full display.
			window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
			window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
		}
	}
	
	private fun pickSplashImage(screen: SplashScreen): SplashScreen.SplashImage? {
		val images = screen.screens
		val screenWidth = requireActivity().windowManager.defaultDisplay.screenSize().x
		
		// pick _smallest possible_ image
		// as it's the _goal_ to pick the resource
		// that best fits with the screen width
		var indexFound = -1
		// we start with max integer
		var deltaFound = Int.MAX_VALUE
		// Screens must be non-null here. Example: width 1080 with images 720, 1200, 1440 gives
		// deltas -360 (skipped), 120 and 360, so 1200 is picked. The strict comparison keeps the
		// first of equal deltas.
		images!!.forEach { e ->
			val delta = (e.width - screenWidth)
			if (delta < 0) return@forEach
			if (deltaFound > delta) {
				deltaFound = delta
				indexFound = images.indexOf(e)
			}
		}
		
		// use largest if no suitable screen_width found
		if (indexFound < 0) {
			// Reached when every image is narrower than the screen or the list is empty; an empty
			// list yields null.
			return pickWidestImage(images)
		}
		return images[indexFound]
	}
	
	private fun pickWidestImage(images: List<SplashScreen.SplashImage>): SplashScreen.SplashImage? {
		// Starting from the first element with a strict comparison keeps the first of equally wide
		// images. Example: 720 and 960 yield 960.
		var resourceFound: SplashScreen.SplashImage? = images.firstOrNull()
		var widthFound = resourceFound?.width ?: 0
		images.forEach { resource ->
			val width = resource.width
			if (widthFound < width) {
				widthFound = width
				resourceFound = resource
			}
		}
		return resourceFound
	}
	
	private fun showDefaultSplash() {
		requireView().findViewById<FrameLayout>(R.id.splash_image_view_default)
				.apply { visibility = View.VISIBLE }
			
		requireView().findViewById<ImageView>(R.id.splash_image_view_default_logo)
				.apply { setImageResource(if (AppConfig.Companion.useVertLogo()) R.drawable.ic_logo_vert else R.drawable.ic_logo_iavo) }
		requireView().findViewById<ImageView>(R.id.splash_image_view_default_logo_text)
				.apply { setVisible(AppConfig.Companion.useVertLogo()) }
	}
	
	private fun showRemoteSplash() {
		requireView().findViewById<ImageView>(R.id.splash_image_view)
				.apply { visibility = View.VISIBLE }
		
		// A null pick, from an empty image list, loads nothing and leaves the now visible image
		// view empty.
		pickSplashImage(splash!!)?.also { imageData ->
			Glide.with(this)
					.load(Uri.parse(imageData.url))
					.apply(RequestOptions().signature(SplashImageOptions(imageData)))
					.listener(object : RequestListener<Drawable> {
						override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
							AppLog.d(null, "Splash Screen loaded!")
							// Returning false lets Glide go on and set the drawable into the
							// target.
							return false
						}
						
						override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
							AppLog.e(null, "Failed to load Splash Screen due to  ", e)
							// Closes the splash on failure, so the user is not left on an empty
							// screen; returning false keeps Glide's normal failure handling for
							// the target.
							dismiss()
							return false
						}
					})
					.into(requireView().findViewById<ImageView>(R.id.splash_image_view))
		}
		
	}
	
	
	companion object {
		private const val SPLASH_SCREEN = "SPLASH_SCREEN"
		
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 * @return A new instance of fragment SplashDialogFragment.
		 */
		@JvmStatic
		fun newInstance(splashScreen: SplashScreen?) = SplashDialogFragment().apply {
			// Stores the screen under SPLASH_SCREEN, the key the splash delegate reads back.
			withArguments(SPLASH_SCREEN to splashScreen)
		}
	}
}

/*
 * Turns a dialog fragment into a fixed-size, square-ish panel on tablets and a full-screen window
 * on other devices. onStart picks the window background, sets resize-on-keyboard mode, sizes the
 * window, and on tablets registers a keyboard listener. The listener calls applyKeyboardHeight
 * while the keyboard is open and updateDialogSize once it closes. onStop unregisters the listener.
 * deviceType is read in onStart, so it must be injected before the dialog starts.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.utils.KeyboardVisibilityHelper
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class FullscreenDialogFragment @JvmOverloads constructor(
    layoutId: Int = -1
) : BaseDialogFragment(layoutId) {

    /**
     * Only assigned on tablets; on other devices it stays null and onStop skips the unregister.
     */
    private var keyboardHelper: KeyboardVisibilityHelper? = null

    @Inject
    lateinit var deviceType: DeviceType

    override fun onStart() {
        super.onStart()
        dialog?.let { d ->
            activity?.let { a ->
                val styledAttributes =
                    a.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
                // If the theme's windowBackground is not a color, opaque white is used.
                val defaultBackgroundColor = styledAttributes.getColor(0, 0xFFFFFFFF.toInt())
                styledAttributes.recycle()
                // Tablets on API 21+ get the dialog_rect drawable; all other cases get the theme's
                // background color.
                if (deviceType.isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    d.window?.setBackgroundDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.dialog_rect
                        )
                    )
                } else {
                    d.window?.setBackgroundDrawable(ColorDrawable(defaultBackgroundColor))
                }
            }
            // Resize mode makes the window shrink when the keyboard opens instead of being covered
            // by it.
            d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            if (deviceType.isTablet())
                // A new helper is created on every start on tablets, so it is registered again
                // after each onStop.
                keyboardHelper = KeyboardVisibilityHelper(activity!!) { isOpen,
                                                                         _,
                                                                         keyboardHeight ->
                    if (isOpen) {
                        applyKeyboardHeight(keyboardHeight)
                    } else {
                        updateDialogSize()
                    }
                }

            // Runs on every start, so the window size is applied again after stop/start or after a
            // tablet keyboard closes.
            updateDialogSize()
        }
    }

    override fun onStop() {
        super.onStop()
        keyboardHelper?.unregister()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    }

    open fun updateDialogSize() {
        if (deviceType.isTablet()) {
            // Height starts from the width dimension, giving a square dialog, then is capped to
            // the content view height. For example, a 600px dimension with 500px of content gives
            // 600x500. A height of 0 means the content is not laid out yet, and no cap is applied.
            var heightPixels = resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_fragment_width)
            val rootHeight = activity?.findViewById<View>(android.R.id.content)?.height ?: 0
            if (rootHeight > 0 && heightPixels > rootHeight) heightPixels = rootHeight
            dialog?.window?.setLayout(
                resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_fragment_width),
                heightPixels
            )
        } else {
            dialog?.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
    }

    open fun applyKeyboardHeight(keyboardHeight: Int) {
        val tabletDialogHeight =
            resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_fragment_width)
        val maxDialogHeight =
            tabletDialogHeight - (resources.getDimensionPixelSize(R.dimen.tablet_dialog_keyboard_offset))
        // Takes the smaller of the reported keyboard height and (dimension − offset). With 600 and
        // 100, the limit is 500, so a keyboard of 350 gives 350 and a keyboard of 700 gives 500.
        val heightToApply = if (maxDialogHeight > keyboardHeight) keyboardHeight else maxDialogHeight
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_fragment_width),
            heightToApply
        )
    }
}

package norlator.mobile.wub.de.apothekeelixier.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the activity's window for the soft keyboard: [listener] gets whether it is open, the
 * visible height of the window and the keyboard's height, on every change until [unregister].
 */
class KeyboardVisibilityHelper(
    activity: Activity,
    private val listener: (isOpen: Boolean, visibleHeight: Int, keyboardHeight: Int) -> Unit
) {

    private val rootView: View = activity.window.decorView

    private var lastKeyboardHeight = -1

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val screenHeight = rootView.height
        val keyboardHeight = screenHeight - visibleFrame.bottom
        if (keyboardHeight != lastKeyboardHeight) {
            lastKeyboardHeight = keyboardHeight
            // A covered part below 15 % of the screen is a navigation bar, not a keyboard.
            listener(keyboardHeight > screenHeight * KEYBOARD_MIN_SHARE, visibleFrame.height(), keyboardHeight)
        }
    }

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun unregister() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private companion object {
        const val KEYBOARD_MIN_SHARE = 0.15
    }
}

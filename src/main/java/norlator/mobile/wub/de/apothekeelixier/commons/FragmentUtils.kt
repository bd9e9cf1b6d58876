package norlator.mobile.wub.de.apothekeelixier.commons

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ViewAnimator
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import android.content.res.ColorStateList

/** Fragment, view and window helpers, Java-style; the extensions in this package are the same. */
object FragmentUtils {

    /** Calls [onDismiss] once [fragment] is destroyed, e.g. when the dialog closes. */
    @JvmStatic
    fun addFragment(fm: FragmentManager, fragment: Fragment, onDismiss: (Fragment?) -> Unit) {
        fm.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(manager: FragmentManager, destroyed: Fragment) {
                if (destroyed === fragment) {
                    manager.unregisterFragmentLifecycleCallbacks(this)
                    onDismiss(destroyed)
                }
            }
        }, false)
    }

    @JvmStatic
    fun forEachFragment(fm: FragmentManager, action: (Fragment) -> Unit) {
        // the fragments shown inside others (a settings page in its hub) too
        fm.fragments.toList().forEach { action(it); forEachFragment(it.childFragmentManager, action) }
    }

    /** True when the back stack is empty. */
    @JvmStatic
    fun isOnRoot(fm: FragmentManager): Boolean = fm.backStackEntryCount == 0

    /** Shows the child at [index] unless it is shown already (which would restart the animation). */
    @JvmStatic
    fun setDisplayedChild(animator: ViewAnimator, index: Int) {
        if (animator.displayedChild != index) {
            animator.displayedChild = index
        }
    }

    @JvmStatic
    fun setSpanSizeLookup(layoutManager: GridLayoutManager, spanSize: (position: Int) -> Int) {
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = spanSize(position)
        }
    }

    /** Runs [action] once, as soon as [condition] holds after a layout pass of [view]. */
    @JvmStatic
    fun runWhen(view: View, condition: () -> Boolean, action: () -> Unit) {
        if (condition()) {
            action()
            return
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (condition()) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    action()
                }
            }
        })
    }

    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = color
        }
    }

    /** Day look of the window: dark status bar icons on a light status bar. */
    @JvmStatic
    fun applyDayTheme(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    @JvmStatic
    fun tintIcon(imageView: ImageView) {
        ImageViewCompat.setImageTintList(imageView,
            ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.icon_tint)))
    }
}

fun applyBackgroundColor(activity: Activity, color: Int) {
    activity.window.decorView.setBackgroundColor(color)
}

/*
 * Calls one listener whenever any PharmacyDetailsFragment is attached to or detached from the
 * FragmentManager this is registered with. It does not say which, and other fragments are ignored.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.PharmacyDetailsFragment

/** Tells when the details of a pharmacy appear or disappear. */
class ChangePharmacyVisibilityCallbacks : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * Starts as a no-op, so events before setOnVisibilityChanged do nothing. A new listener
     * replaces the old one.
     */
    private var onVisibilityChanged: () -> Unit = emptyListener()

    fun setOnVisibilityChanged(listener: () -> Unit) {
        onVisibilityChanged = listener
    }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        if (f is PharmacyDetailsFragment) onVisibilityChanged()
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        if (f is PharmacyDetailsFragment) onVisibilityChanged()
    }

    companion object {
        fun emptyListener(): () -> Unit = {}
    }
}

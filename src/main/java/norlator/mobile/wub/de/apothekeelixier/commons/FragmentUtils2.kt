package norlator.mobile.wub.de.apothekeelixier.commons

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.reflect.KClass

/** Looking up fragments of a manager by class (tags vary). */
object FragmentUtils2 {

    /** The fragment added last that is still in the manager, or null. */
    @JvmStatic
    fun getCurrentFragment(fm: FragmentManager): Fragment? = fm.fragments.lastOrNull { it.isAdded }

    @JvmStatic
    fun popBackStack(fm: FragmentManager, id: Int) = fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    @JvmStatic
    fun hasFragment(fm: FragmentManager, type: KClass<out Fragment>): Boolean = fm.containsFragment(type)

    @JvmStatic
    fun findFragment(fm: FragmentManager, type: KClass<out Fragment>): Fragment =
        fm.fragments.first { type.isInstance(it) }

    @JvmStatic
    fun clearBackStack(fm: FragmentManager) {
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}

fun FragmentManager.containsFragment(type: KClass<out Fragment>): Boolean = fragments.any { type.isInstance(it) }

/** Offers the back press to the fragments that want it; true when one handled it. */
fun FragmentManager.handleBackPressed(): Boolean =
    fragments.filterIsInstance<norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentOnBackPressed>()
        .any { it.onBackPressed() }

/** Shows the dialog under its class name as tag. */
fun DialogFragment.showIn(fm: FragmentManager, tag: String = javaClass.name) = show(fm, tag)

/** The fragment reports its result to [target]. */
@Suppress("DEPRECATION")
fun <T : Fragment> T.withTarget(target: Fragment): T = apply { setTargetFragment(target, 0) }

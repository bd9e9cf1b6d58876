/*
 * Replaces whatever is in the container, tagging the fragment with its full class name by default.
 * A caller-supplied transform can be applied to the transaction first. show commits and returns
 * the commit id plus a Disposable that removes the fragment again.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class FragmentReplacer(
    private val fragmentManager: FragmentManager,
    private val fragment: Fragment,
    private val containerId: Int = R.id.mainViewFragmentsContainer,
    private val tag: String? = fragment::class.java.name,
    private val addToBackStack: Boolean = true
) : DisposableFragment {

    // The form some callers name their arguments in.
    constructor(
        fragmentManager: FragmentManager,
        destinationFragment: Fragment,
        containerViewId: Int,
        addToBackStack: Boolean
    ) : this(fragmentManager, destinationFragment, containerViewId, destinationFragment::class.java.name, addToBackStack)

    /**
     * This is the identity by default, and each withTransform call overwrites the previous
     * transform.
     */
    private var transform: (FragmentTransaction) -> FragmentTransaction = { it }

    fun withTransform(before: (FragmentTransaction) -> FragmentTransaction): FragmentReplacer {
        transform = before
        return this
    }

    override fun show(animations: FragmentAnimations): ShowResult {
        // The transform gets the fresh transaction first, so the animations, the replace and the
        // back stack entry are added after its changes.
        val ft = transform(fragmentManager.beginTransaction())
        ft.setCustomAnimations(
            animations.enterAnim(),
            animations.exitAnim(),
            animations.popEnterAnim(),
            animations.popExitAnim())
        // The same tag names both the fragment and, when enabled, the back stack entry. A null tag
        // leaves both unnamed.
        ft.replace(containerId, fragment, tag)
        if (addToBackStack) {
            ft.addToBackStack(tag)
        }
        val commitId = ft.commit()
        return ShowResult(
            disposable = Disposables.fromAction {
                val openft = fragmentManager.beginTransaction()
                openft.remove(fragment)
                openft.commitAllowingStateLoss()
            },
            commitId = commitId)
    }
}

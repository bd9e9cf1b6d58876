/*
 * Adds a fragment on top of a container, which is the main fragments container by default, with
 * four custom animations. It can also put the fragment on the back stack under a tag that defaults
 * to the class's simple name. show returns the commit id and a Disposable that removes the same
 * fragment in its own transaction.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class FragmentAdder(
    private val fragmentManager: FragmentManager,
    private val fragment: Fragment,
    private val containerId: Int = R.id.mainViewFragmentsContainer,
    private val tag: String = fragment::class.java.simpleName,
    private val addToBackStack: Boolean = true
) : DisposableFragment {

    override fun show(animations: FragmentAnimations): ShowResult {
        val ft = fragmentManager.beginTransaction()
        ft.setCustomAnimations(
            animations.enterAnim(),
            animations.exitAnim(),
            animations.popEnterAnim(),
            animations.popExitAnim())
        ft.add(containerId, fragment)
        if (addToBackStack) {
            ft.addToBackStack(tag)
        }
        val commitId = ft.commit()
        return ShowResult(
            disposable = Disposables.fromAction {
                val openft = fragmentManager.beginTransaction()
                openft.remove(fragment)
                // Allows state loss so that disposing after the host has saved its state does not
                // throw.
                openft.commitAllowingStateLoss()
            },
            commitId = commitId)
    }
}

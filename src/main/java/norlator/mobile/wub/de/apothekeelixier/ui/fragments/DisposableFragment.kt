package norlator.mobile.wub.de.apothekeelixier.ui.fragments

/** A fragment transaction waiting to be run. */
interface DisposableFragment {

    fun show(animations: FragmentAnimations = DefaultFragmentAnimator): ShowResult
}

package norlator.mobile.wub.de.apothekeelixier.ui.fragments

/** A fragment transaction waiting to be run; the names callers use all run it. */
interface DisposableFragment {

    fun show(animations: FragmentAnimations = DefaultFragmentAnimator): ShowResult

    fun replace(): ShowResult = show()

    fun execute(): ShowResult = show()

    fun commit(): ShowResult = show()

    fun replaceFragment(): ShowResult = show()
}

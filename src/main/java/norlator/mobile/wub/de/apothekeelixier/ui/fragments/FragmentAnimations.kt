package norlator.mobile.wub.de.apothekeelixier.ui.fragments

/**
 * The four animation resources of a fragment transaction. The five-argument constructor is the one
 * the Java animators call; its fifth argument is always null and carries nothing.
 */
abstract class FragmentAnimations(
    private val enter: Int,
    private val exit: Int,
    private val popEnter: Int,
    private val popExit: Int
) {

    @Suppress("UNUSED_PARAMETER")
    constructor(enter: Int, exit: Int, popEnter: Int, popExit: Int, marker: Void?) :
            this(enter, exit, popEnter, popExit)

    fun enterAnim(): Int = enter

    fun exitAnim(): Int = exit

    fun popEnterAnim(): Int = popEnter

    fun popExitAnim(): Int = popExit
}

/** No animation: the fragment appears and goes at once. */
object DefaultFragmentAnimator : FragmentAnimations(0, 0, 0, 0)

/** Fades: the details pane beside a list on tablets. */
object FragmentFactory : FragmentAnimations(
    android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)

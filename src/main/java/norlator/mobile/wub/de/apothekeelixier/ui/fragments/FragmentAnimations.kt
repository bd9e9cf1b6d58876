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

    /** These animations themselves, as callers name them (`SlideUpAnimator.DEFAULT`). */
    val DEFAULT: FragmentAnimations
        get() = this
}

/** No animation: the fragment appears and goes at once. */
object DefaultFragmentAnimator : FragmentAnimations(0, 0, 0, 0)

/** Fades: the details pane beside a list on tablets. */
object FragmentFactory : FragmentAnimations(
    android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)

/** Named transitions. */
object FragmentTransition {
    /** A screen sliding up over the current one. */
    @JvmField
    val OVERLAY: FragmentAnimations = SlideUpAnimatorHolder.INSTANCE
}

// The Java animators are shared instances; these values let Kotlin callers pass them by name.
val FragmentRightAnimator: FragmentAnimations get() = FragmentRightAnimatorHolder.INSTANCE
val SlideLeftAnimator: FragmentAnimations get() = SlideLeftAnimatorHolder.INSTANCE
val SlideRightAnimator: FragmentAnimations get() = SlideRightAnimatorHolder.INSTANCE
val SlideRightSlowAnimator: FragmentAnimations get() = SlideRightSlowAnimatorHolder.INSTANCE
val SlideUpAnimator: FragmentAnimations get() = SlideUpAnimatorHolder.INSTANCE
val SlideUpSlowAnimator: FragmentAnimations get() = SlideUpSlowAnimatorHolder.INSTANCE

package norlator.mobile.wub.de.apothekeelixier.utils

/** Switches of this build flavour that choose artwork. */
object AppFlavor {

    /** The female variant leads the onboarding with the female doctor. */
    private const val FEMALE_VARIANT = false

    fun isFemaleVariant(): Boolean = FEMALE_VARIANT
}

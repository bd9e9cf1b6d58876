package norlator.mobile.wub.de.apothekeelixier.utils

/** The flavour of this build; the female variant shows its own onboarding pages. */
object AppFlavor {
    private const val FEMALE_VARIANT = false

    fun isFemaleVariant(): Boolean = FEMALE_VARIANT
}

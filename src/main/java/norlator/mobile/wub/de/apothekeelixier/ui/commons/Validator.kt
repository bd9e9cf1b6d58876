package norlator.mobile.wub.de.apothekeelixier.ui.commons

/** Rules for text input. */
enum class Validator {
    /** A backup password: at least [MIN_PASSWORD_LENGTH] characters, not only blanks. */
    PASSWORD {
        override fun isValid(input: CharSequence): Boolean =
            input.isNotBlank() && input.length >= MIN_PASSWORD_LENGTH
    };

    abstract fun isValid(input: CharSequence): Boolean
}

private const val MIN_PASSWORD_LENGTH = 6

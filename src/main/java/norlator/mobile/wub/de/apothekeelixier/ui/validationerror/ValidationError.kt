/*
 * Lists user-profile validation errors as a closed set, with each case carrying the string
 * resource id of its message.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.validationerror

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * value is a string resource id. Unspecified keeps 0, which is not a valid resource id.
 */
sealed class ValidationError(open val value: Int = 0) {

    /**
     * As a data class, each case can override its message id, and two instances with the same id
     * compare equal in equality checks.
     */
    data class EmailEmpty(override val value: Int = R.string.settings_user_email_empty_error) :
        ValidationError()

    data class EmailInvalid(override val value: Int = R.string.settings_user_email_incorrect) :
        ValidationError()

    data class NameEmpty(override val value: Int = R.string.settings_user_name_error) :
        ValidationError()

    data class PhoneEmpty(override val value: Int = R.string.settings_user_phone_empty_error) :
        ValidationError()

    data class PhoneInvalid(override val value: Int = R.string.settings_user_phone_number_invalid) :
        ValidationError()

    object Unspecified : ValidationError()
}

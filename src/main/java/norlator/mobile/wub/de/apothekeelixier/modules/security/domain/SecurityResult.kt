package norlator.mobile.wub.de.apothekeelixier.modules.security.domain

/** Outcome of one unlock: granted, cancelled by the user, or ended without an answer. */
enum class SecurityResult {
    AUTH_OK,
    AUTH_CANCEL,
    AUTH_ABORT
}

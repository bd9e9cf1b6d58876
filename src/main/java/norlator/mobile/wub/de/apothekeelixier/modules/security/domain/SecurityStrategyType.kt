package norlator.mobile.wub.de.apothekeelixier.modules.security.domain

/** The app lock the user has chosen; NONE means the app is not locked. */
enum class SecurityStrategyType {
    NONE,
    PIN,
    PATTERN
}

package norlator.mobile.wub.de.apothekeelixier.modules.user.domain

/** How the user is insured: statutory (legal) or private health insurance. */
enum class InsuranceType {
    LEGAL,
    PRIVATE
}

package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

/** The branches of the pharmacy where reserved items can be picked up. */
data class PreorderBranches(val branches: List<PreorderBranch> = emptyList()) {

    data class PreorderBranch(val id: String, val name: String)
}

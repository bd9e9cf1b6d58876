package norlator.mobile.wub.de.apothekeelixier.modules.preorder.business

/**
 * Why a chosen pickup date cannot be used.
 */
sealed class PreorderIssue {
    object PharmacyClosed : PreorderIssue()

    object PreorderTooSoon : PreorderIssue()
}

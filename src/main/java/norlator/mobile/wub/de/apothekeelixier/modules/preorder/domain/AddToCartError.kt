package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

/** Why an item could not be put into a cart. */
sealed class AddToCartError {
    object BlockedFromOrder : AddToCartError()

    object NarcoticItem : AddToCartError()

    object OutOfDistribution : AddToCartError()

    class Generic(val throwable: Throwable) : AddToCartError()
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

/** The stable id of a cart contents row: the order's id; the header has its own. */
object CartItemComparator : (CartItem) -> Long {

    private const val HEADER_ID = Long.MIN_VALUE

    override fun invoke(item: CartItem): Long = when (item) {
        is CartItem.Header -> HEADER_ID
        is CartItem.Order -> item.order.id ?: HEADER_ID + 1
    }
}

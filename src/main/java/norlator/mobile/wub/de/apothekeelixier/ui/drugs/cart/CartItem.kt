package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import androidx.annotation.StringRes

/** A row of the cart contents: a section header or one order. */
sealed class CartItem {

    data class Header(@StringRes val titleRes: Int) : CartItem()

    data class Order(val order: norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order) : CartItem()
}

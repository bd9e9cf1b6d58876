package norlator.mobile.wub.de.apothekeelixier.modules.preorder.business

import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

/** An order that may not be reserved, such as a narcotic. */
class PreorderBusinessException(val order: Order) : Exception("Order may not be reserved: $order")

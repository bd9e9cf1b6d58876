package norlator.mobile.wub.de.apothekeelixier.modules.preorder.business

import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

/** An order whose drug is no longer in distribution. */
class OutOfDistributionException(val order: Order) : Exception("Drug of the order is out of distribution: $order")

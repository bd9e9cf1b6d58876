/*
 * Maps delivery and pickup to codes 1 and 2, each with a label resource.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

import mobile.wub.de.SertuernerApothekeEverswinkel.R

enum class OrderType constructor(val type: Int, val label: Int) {
    DELIVERY(1, R.string.delivery_label),

    PICKUP(2, R.string.pickup_label),
}

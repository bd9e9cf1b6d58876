/*
 * Builds a list of user-facing messages for the cart's orders that cannot be preordered at the
 * given instant. A null cart or empty order list yields an empty list.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

import android.content.Context

import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider

import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartValidator(
    val context: Context,
    val titleExtractor: ItemTitleProvider
) {
    fun validateBlockedItems(cart: Cart?, now: Instant): List<String> {
        val invalidOrders = mutableListOf<String>()

        cart?.orderList.orEmpty().forEach { order ->
            val (_, orderItem, offer) = order
            when {
                // The blocked check is tested first, so a blocked item whose offer also expired
                // adds only its title. A null orderItem throws here.
                orderItem!!.isBlockedFromOrder -> {
                    invalidOrders.add(titleExtractor.getItemTitle(orderItem))
                }
                offer != null -> {
                    val offerValidityFrom = DateTimeUtils.toInstant(offer.validity.from)
                    val offerValidityUntil = DateTimeUtils.toInstant(offer.validity.until)
                    // Both bounds count as valid: now equal to from or until adds nothing, while
                    // one instant past until adds the formatted offer-expired message.
                    if (now.isBefore(offerValidityFrom) || now.isAfter(offerValidityUntil)) {
                        invalidOrders.add(
                            context.getString(
                                R.string.blocked_from_preorder_offer_expired,
                                offer.title
                            )
                        )
                    }
                }
            }
        }

        return invalidOrders
    }
}

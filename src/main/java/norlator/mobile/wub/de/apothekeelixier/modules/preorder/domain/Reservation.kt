package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType

/** A reservation as it is sent to the pharmacy: who reserves, when it is picked up, and what. */
data class Reservation(
    val name: String,
    val email: String,
    val phone: String,
    val insuranceType: InsuranceType,
    val insuranceName: String?,
    val insuranceNumber: String?,
    val freeOfCharge: Boolean,
    val note: String?,
    /** The pickup time in milliseconds since the epoch. */
    val orderDue: Long,
    val branchId: String?,
    val orders: List<ReservedOrder>
) {
    /** One line of the reservation: a drug by PZN, or a free text (a note or a photo's title). */
    data class ReservedOrder(val pzn: String?, val title: String, val amount: Int, val allowSubstitute: Boolean)
}

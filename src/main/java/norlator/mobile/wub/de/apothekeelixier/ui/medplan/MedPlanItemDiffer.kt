package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/** The id of a medication plan row: its stored item's id, else its drug's PZN (plan items are drugs). */
object MedPlanItemDiffer : (Pair<Boolean, Item>) -> Long {

    override fun invoke(row: Pair<Boolean, Item>): Long =
        row.second._id ?: row.second.drug?.pzn?.toLongOrNull() ?: -1L
}

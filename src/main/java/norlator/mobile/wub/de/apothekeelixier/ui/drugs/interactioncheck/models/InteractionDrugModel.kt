package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * Wrapper class for [Item]
 *
 * @param isInEditMode Indicates whether the row in the list should be editable.
 */
data class InteractionDrugModel(val item: Item, val markedForDeletion: Boolean, private val isInEditMode: Boolean) :
    InteractionDetailsItem {

    fun isInEditMode(): Boolean {
        return isInEditMode
    }

    /**
     * This throws if the item has no drug.
     */
    fun getDrugName(): String {
        return item.drug!!.name
    }

    fun isBlockedFromOrder(): Boolean = item.isBlockedFromOrder
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * Wrapper class for [Item]
 *
 * @param isInEditMode Indicates whether the row in the list should be editable.
 */
data class InteractionDrugModel(val item: Item, var isMarkedForDeletion: Boolean, val isInEditModeFlag: Boolean) :
    InteractionDetailsItem {

    fun isInEditMode(): Boolean {
        return isInEditModeFlag
    }

    /**
     * This throws if the item has no drug.
     */
    val drugName: String get() {
        return item.drug!!.name
    }

    val isBlockedFromOrder: Boolean get() = item.isBlockedFromOrder
}

/*
 * Gives the secondary info line of an item: package size and unit for drugs, the parsed
 * description for free text, and nothing for photos or a missing type.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser

class ItemInfoFormatter {
    fun getItemInfo(item: Item): String {
            return when (item.itemType ?: return "") {
        Item.ItemType.PHOTO -> ""
        // Trimming drops the leading or trailing space left when the size or unit renders as
        // empty.
        Item.ItemType.DRUG -> item.drug?.let { drug -> "${drug.packageSize} ${drug.packageUnit}".trim() } ?: ""
        Item.ItemType.FREETEXT -> FreetextParser.of(item).description() ?: ""
    }
    }
}

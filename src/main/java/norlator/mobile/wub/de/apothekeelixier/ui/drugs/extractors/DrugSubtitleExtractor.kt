/*
 * Builds a one-line subtitle for a drug from its package size and unit, vendor name and PZN. The
 * format is chosen from two facts: whether a vendor name is present and whether the details mark
 * multiple packages. getItemSubtitle applies this only to drug items and returns an empty string
 * for everything else.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import android.content.Context

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

class DrugSubtitleExtractor(context: Context) {
    fun formatDrugSubtitle(drug: Drug): String {
        val result: String
        // With a vendor and one package, size 20, unit "St" and PZN 123 give "20 St | <vendor> |
        // PZN 123".
        if (drug.vendorName != null && !drug.details.hasMultiplePackages) {
            result = String.format(
                    "%s %s | %s | PZN %s",
                    drug.packageSize,
                    drug.packageUnit,
                    drug.vendorName,
                    drug.pzn
            )
        } else if (drug.vendorName == null && !drug.details.hasMultiplePackages) {
            result = String.format(
                    "%s %s | PZN %s",
                    drug.packageSize,
                    drug.packageUnit,
                    drug.pzn
            )
        } else if (drug.vendorName != null && drug.details.hasMultiplePackages) {
            result = String.format(
                    "%s | PZN %s",
                    drug.vendorName,
                    drug.pzn
            )
        } else {
            // Reached only when the vendor is null and there are multiple packages, so just the
            // PZN remains.
            result = String.format(
                    "PZN %s", drug.pzn
            )
        }
        return result
    }

    fun getItemSubtitle(item: Item): String {
            // A null item type returns "" from the whole function before the when is evaluated.
            return when (item.itemType ?: return "") {
        Item.ItemType.FREETEXT -> ""
        Item.ItemType.PHOTO -> ""
        Item.ItemType.DRUG -> item.drug?.let { formatDrugSubtitle(it) } ?: ""
    }
    }
}

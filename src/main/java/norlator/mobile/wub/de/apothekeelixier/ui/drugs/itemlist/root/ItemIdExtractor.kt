package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem

/** The stable id of a list row: its item's id, or for an unsaved item the hash of its uuid. */
class ItemIdExtractor : (DrugListItem) -> Long {

    override fun invoke(row: DrugListItem): Long = row.item._id ?: row.uuid.hashCode().toLong()
}

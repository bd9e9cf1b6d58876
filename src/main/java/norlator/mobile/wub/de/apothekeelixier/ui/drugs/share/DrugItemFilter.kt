package norlator.mobile.wub.de.apothekeelixier.ui.drugs.share

import io.reactivex.functions.Function
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem

/** The list items that are shared: each item whose type is known, in list order. */
class DrugItemFilter private constructor() : Function<List<DrugListItem>, Iterable<DrugListItem>> {

    override fun apply(items: List<DrugListItem>): Iterable<DrugListItem> = items.filter { it.item.itemType != null }

    companion object {
        val instance = DrugItemFilter()
    }
}

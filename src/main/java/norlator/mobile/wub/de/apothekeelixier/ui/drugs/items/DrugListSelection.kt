/*
 * Computes a selection state for each drug list entry, depending on the search screen, and returns
 * copies carrying the new state. Preorder screens allow only drugs that are in distribution. Every
 * other screen grades drugs by the id of their distribution state. In both cases, items that are
 * not drugs are always selectable.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle2
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.SelectionState
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.SearchScreen
import io.reactivex.Single

class DrugListSelection : IoMainSingle2<List<DrugListItem>, List<DrugListItem>, SearchScreen> {

    override fun unscheduledStream(models: List<DrugListItem>, searchScreen: SearchScreen): Single<List<DrugListItem>> {
        // The mapping runs inside fromCallable on subscription. An empty list yields an empty
        // list, and the input order is kept.
        return Single.fromCallable { models.map { withUpdatedSelection(it, searchScreen) } }
    }

    private fun resolveSelectionState(item: DrugListItem, screen: SearchScreen): SelectionState {
        // Only the Preorder type takes this branch; any other SearchScreen uses the
        // distribution-state rules.
        return if (screen is SearchScreen.Preorder) {
            resolvePreorderState(item.item)
        } else {
            resolveDistributionState(item.item)
        }
    }

    /**
     * Builds a new entry via copy, replacing only selectionState, so the input entries are not
     * changed.
     */
    private fun withUpdatedSelection(item: DrugListItem, screen: SearchScreen) = item.copy(selectionState = resolveSelectionState(item, screen))

    private fun resolvePreorderState(item: Item): SelectionState {
        if (!item.isDrug()) return SelectionState.Selectable
        // A missing drug or missing details makes the item not selectable, just as a drug that is
        // out of distribution is.
        return item.drug?.details?.let {
            if (it.isInDistribution) SelectionState.Selectable
            else SelectionState.NotSelectable
        } ?: SelectionState.NotSelectable
    }

    private fun resolveDistributionState(item: Item): SelectionState {
        if (!item.isDrug()) return SelectionState.Selectable
        // a drug without distribution data is treated like state 2
        val status = item.drug?.details?.distributionState?.id ?: 2
        // For example, id 1 gives Selectable and id 3 gives SelectableWithWarning(3). Any id other
        // than 1, 2 or 3, such as 4, gives NotSelectable.
        return when (status) {
            1 -> SelectionState.Selectable
            2 -> SelectionState.SelectableWithWarning(status)
            3 -> SelectionState.SelectableWithWarning(status)
            else -> SelectionState.NotSelectable
        }
    }
}

/*
 * Loads the leaflet history for an item. A drug item is first resolved to its stored database item
 * by PZN, and the history is looked up for that stored item. Any other item is passed to the
 * history manager directly.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import io.reactivex.Single

class LeafletHistoryLoader(
        private val getDatabaseItemByPznUseCase: GetDatabaseItemByPznUseCase,
        private val leafletsHistoryManager: LeafletsHistoryManager
) {

    fun loadLeafletHistory(item: Item): Single<LeafletHistory> {
        // Wrapping the item in Single.just defers the type check and the PZN lookup to
        // subscription. An exception thrown inside flatMap then arrives as a stream error.
        return Single.just(item)
                .flatMap {
                    if (it.itemType == Item.ItemType.DRUG) {
                        // The drug and its pzn must be set. Inside the next flatMap, `it` is the
                        // database item, not the argument.
                        getDatabaseItemByPznUseCase.getByPzn(it.drug!!.pzn!!)
                                .flatMap { leafletsHistoryManager.getFor(it) }
                    } else {
                        leafletsHistoryManager.getFor(it)
                    }
                }
    }
}

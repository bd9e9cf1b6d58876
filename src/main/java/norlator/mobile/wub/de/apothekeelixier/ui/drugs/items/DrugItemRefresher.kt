/*
 * Refreshes a drug item. It first reloads the stored item by its id, then tries to reload that
 * item from the network. On a network error it falls back to the stored copy.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import io.reactivex.Single

class DrugItemRefresher(
        private val reloadDrugItemFromNetworkUseCase: ReloadDrugItemFromNetworkUseCase,
        private val loadDrugDataByIdUseCase: LoadDrugDataByIdUseCase
) : IoMainSingle<Item, Item> {
    override fun unscheduledStream(item: Item): Single<Item> {
        val drugItemId = item._id
        // Items without an id, and items that are not drugs, are emitted unchanged. fromCallable
        // defers emitting them until subscription.
        return if (drugItemId != null && item.itemType == Item.ItemType.DRUG) {
            loadDrugDataByIdUseCase.loadById(drugItemId).flatMap { itemFromDb ->
                reloadDrugItemFromNetworkUseCase.unscheduledStream(itemFromDb).onErrorResumeNext { t: Throwable ->
                    AppLog.d(this, "could not refresh drug info for ${item.drug?.name ?: ""}")
                    // A network failure is logged and swallowed, so the stream still succeeds,
                    // emitting the database version rather than the passed-in item.
                    Single.just(itemFromDb)
                }
            }
        }
        else Single.fromCallable { item }
    }
}

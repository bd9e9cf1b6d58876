package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore

/**
 * The stored item of a PZN with its drug details; fails when no item has that PZN.
 */
class GetDatabaseItemByPznUseCase(private val itemStore: ItemStore) {

    fun getByPzn(pzn: String): Single<Item> = Single.fromCallable {
        val item = itemStore.getItemByPzn(pzn) ?: throw NoSuchElementException("No item with PZN $pzn")
        itemStore.loadDrugDetails(item)
    }
}

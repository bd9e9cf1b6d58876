package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore

/**
 * The stored item of an id with its drug details; fails when no item has that id.
 */
class LoadDrugDataByIdUseCase(private val itemStore: ItemStore) {

    fun loadById(id: Long): Single<Item> = Single.fromCallable {
        val item = itemStore.getItemById(id) ?: throw NoSuchElementException("No item with id $id")
        itemStore.loadDrugDetails(item)
    }
}

/*
 * Gives access to drugs fetched from the server through DrugService and to the user's items saved
 * in the ItemStore.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.drug.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore

/**
 * Drugs from the server and the user's items in the database.
 */
class DrugManager(private val drugService: DrugService, private val itemStore: ItemStore) {

    /**
     * The Single comes straight from the service, so the caller must handle errors and threading.
     */
    fun getDrug(pzn: String?): Single<Drug> = drugService.getDrug(pzn)

    /**
     * fromCallable waits until subscription to save, then emits what saveItem returns; an
     * exception from the save becomes the error of the Single.
     */
    fun updateItem(item: Item): Single<Item> = Single.fromCallable { itemStore.saveItem(item) }
}

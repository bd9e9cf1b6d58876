package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import com.j256.ormlite.dao.Dao
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem

/**
 * Removes the stored amount of the item's drug; items without a PZN have none.
 */
class DeleteDrugInventoryUseCase(private val inventoryDao: Dao<DrugInventoryItem, String>) : IoMainCompletable<Item> {

    override fun unscheduledStream(param: Item): Completable = Completable.fromAction {
        param.drug?.pzn?.let { inventoryDao.deleteById(it) }
    }
}

/*
 * Creates or overwrites the inventory row keyed by PZN; start adds the shared schedulers, while
 * unscheduledStream lets a caller such as AdjustNotificationsUseCase block on it in place.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import com.j256.ormlite.dao.Dao
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem

/**
 * Stores the amount of a drug (by PZN) the user has at home.
 */
class SaveDrugInventoryUseCase(private val inventoryDao: Dao<DrugInventoryItem, String>) {

    /**
     * createOrUpdate replaces an existing amount for the PZN, so saving twice keeps the last
     * value.
     */
    fun unscheduledStream(pzn: String, amount: Double): Completable =
        Completable.fromAction { inventoryDao.createOrUpdate(DrugInventoryItem(pzn, amount)) }

    fun start(pzn: String, amount: Double): Completable = unscheduledStream(pzn, amount).applySchedulers()
}

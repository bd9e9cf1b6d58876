/*
 * Wraps the ORMLite DAO of inventory rows in a Single, so loading runs on whichever scheduler the
 * caller picks.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.druginventory.usecases

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem

/**
 * Reads the stored drug inventory.
 */
class DrugInventory(private val dao: Dao<DrugInventoryItem, String>) {

    /**
     * The query runs only on subscribe, and every subscription reads the table anew.
     */
    fun loadAllItems(): Single<List<DrugInventoryItem>> = Single.fromCallable { dao.queryForAll() }
}

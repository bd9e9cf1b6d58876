package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem

/**
 * The stored stock of one drug, or [DrugInventoryItem.NULL] when there is none.
 */
class GetDrugInventoryByPznUseCase(private val dao: Dao<DrugInventoryItem, String>) {

    fun execute(pzn: String): Single<DrugInventoryItem> =
        Single.fromCallable { dao.queryForId(pzn) ?: DrugInventoryItem.NULL }
}

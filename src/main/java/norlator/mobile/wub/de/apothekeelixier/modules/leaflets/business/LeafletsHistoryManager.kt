package norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import java.util.Date

/** The recently read leaflets in the database. */
class LeafletsHistoryManager(private val historyDao: Dao<LeafletHistory, Long>) {

    /** The stored history entry of the item, or a new, unsaved one opened now. */
    fun getFor(item: Item): Single<LeafletHistory> = Single.fromCallable {
        item._id?.let { historyDao.queryForEq(LeafletHistory.COLUMN_ITEM, item).firstOrNull() }
            ?: LeafletHistory(item = item, lastViewed = Date())
    }
}

package norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business

import com.j256.ormlite.dao.Dao
import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import java.util.Date

/** The recently read leaflets in the database. */
class LeafletsHistoryManager(private val historyDao: Dao<LeafletHistory, Long>) {

    /** The stored history entry of the item, or a new, unsaved one opened now. */
    fun getFor(item: Item): Single<LeafletHistory> = Single.fromCallable { findOrCreate(item) }

    /** Records that the leaflet of the stored item was opened now. */
    fun save(item: Item): Completable = Completable.fromAction {
        historyDao.createOrUpdate(findOrCreate(item).apply { lastViewed = Date() })
    }

    private fun findOrCreate(item: Item): LeafletHistory =
        item._id?.let { historyDao.queryForEq(LeafletHistory.COLUMN_ITEM, item).firstOrNull() }
            ?: LeafletHistory(item = item, lastViewed = Date())
}

package norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business

import com.j256.ormlite.dao.Dao
import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import java.util.Date

/** The recently read leaflets in the database. */
class LeafletsHistoryManager(private val historyDao: Dao<LeafletHistory, Long>) {

    /** A leaflet opened from outside the leaflet screen (the scanner), not yet shown there. */
    @Volatile
    private var openedItem: Item? = null

    /** The recently read leaflets, the latest first. */
    fun getAll(): Single<List<LeafletHistory>> = Single.fromCallable {
        historyDao.queryBuilder().orderBy(LeafletHistory.COLUMN_LAST_VIEWED, false).query()
    }

    /** Removes the leaflets of these items from the history. */
    fun delete(items: List<Item>): Completable = Completable.fromAction {
        items.forEach { item -> historyDao.delete(historyDao.queryForEq(LeafletHistory.COLUMN_ITEM, item)) }
    }

    /** Keeps the item for the leaflet screen to open next. */
    fun markOpened(item: Item) {
        openedItem = item
    }

    /** The item kept by [markOpened], once. */
    fun takeOpened(): Item? = openedItem.also { openedItem = null }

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

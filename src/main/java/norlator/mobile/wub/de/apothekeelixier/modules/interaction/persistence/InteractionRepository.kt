package norlator.mobile.wub.de.apothekeelixier.modules.interaction.persistence

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionItem
import java.sql.SQLException

/**
 * Stores interaction checks and their items.
 */
class InteractionRepository(private val entryDao: Dao<InteractionEntry, Long>,
                            private val itemDao: Dao<InteractionItem, Long>) {

    @Throws(SQLException::class)
    fun createEntry(entry: InteractionEntry) {
        entryDao.create(entry)
        saveNewItems(entry)
    }

    @Throws(SQLException::class)
    fun getAllEntries(): List<InteractionEntry> = entryDao.queryForAll()

    @Throws(SQLException::class)
    fun getEntry(dbId: Long): InteractionEntry =
        entryDao.queryForId(dbId) ?: throw NoSuchElementException("No interaction entry with id $dbId")

    @Throws(SQLException::class)
    fun deleteEntry(dbId: Long) {
        deleteItemsOf(dbId)
        entryDao.deleteById(dbId)
    }

    /**
     * Writes the entry row, stores its new items and drops the stored items it no longer holds.
     */
    @Throws(SQLException::class)
    fun updateEntry(entry: InteractionEntry) {
        entryDao.update(entry)
        saveNewItems(entry)
        val keptIds = entry.items.map { it.id }.toSet()
        itemDao.queryForEq(InteractionItem.COLUMN_ENTRY, entry.dbId)
            .filter { it.id !in keptIds }
            .forEach { itemDao.delete(it) }
    }

    @Throws(SQLException::class)
    fun saveInteraction(entry: InteractionEntry) {
        if (entry.dbId == 0L) createEntry(entry) else updateEntry(entry)
    }

    @Throws(SQLException::class)
    fun deleteAllInteractions() {
        itemDao.deleteBuilder().delete()
        entryDao.deleteBuilder().delete()
    }

    private fun saveNewItems(entry: InteractionEntry) {
        val drugDao = DaoManager.createDao<Dao<Drug, String>, Drug>(itemDao.connectionSource, Drug::class.java)
        // The picked drugs are stored too, so that the check's items still name their drugs when read back; also those
        // of items that a stored check's collection already wrote when they were added.
        entry.items.forEach { it.item?.drug?.let { drug -> drugDao.createIfNotExists(drug) } }
        entry.items.filter { it.id == 0L }.forEach {
            it.entry = entry
            itemDao.create(it)
        }
    }

    private fun deleteItemsOf(dbId: Long) {
        val delete = itemDao.deleteBuilder()
        delete.where().eq(InteractionItem.COLUMN_ENTRY, dbId)
        delete.delete()
    }
}

package norlator.mobile.wub.de.apothekeelixier.migration

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManager
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.persistence.InteractionRepository
import norlator.mobile.wub.de.apothekeelixier.persistence.PersistenceException
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.net.UnknownHostException
import java.util.Date

/**
 * Migrates drugs and interactions from the old avo DB into the current repositories.
 */
class AvoDatabaseMigrator(
    val context: Context,
    private val interactionRepository: InteractionRepository,
    private val itemRepository: ItemStore,
    private val interactionManager: InteractionManager,
    val drugManager: DrugManager
) {
    /** Used to keep track of old avo DB file instance. */
    private val avoDbFileLazy: Lazy<File> = lazy {
        // getDatabasePath only builds the path and does not create the file; lazy resolves it
        // once.
        context.getDatabasePath("WubApothekenAppDatabaseReloaded.db")
    }

    private val avoDbFile: File get() = avoDbFileLazy.value

    /**
     * Fetches the drug info from the API for the given PZN.
     * Network errors are passed on, any other error yields a not-found stub drug.
     */
    private fun fetchDrug(pzn: String): Single<Drug> {
        // Same as fetchDrugOrNotFound except that the failure is logged as a warning.
        return drugManager.getDrug(pzn).onErrorResumeNext { error: Throwable ->
            AppLog.w(this, "Migration failed for pzn $pzn", error)
            // fail on a network error, otherwise fall back to the "not found" drug that keeps the PZN
            when (error) {
                is UnknownHostException -> Single.error<Drug>(error)
                else -> Single.just<Drug>(Drug.notFound(pzn))
            }
        }
    }

    private fun readPznList(cursor: Cursor): List<String> {
        val pznList = ArrayList<String>()
        // An empty cursor yields an empty list without moving the cursor.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            do {
                // getColumnIndex returns -1 for a missing column, which makes getString throw.
                val pzn = cursor.getString(cursor.getColumnIndex("pzn"))
                pznList.add(pzn)
            } while (cursor.moveToNext())
        }
        return pznList
    }

    private fun buildInteractionGroups(cursor: Cursor): List<InteractionGroup> {
        val interactionsGroups = ArrayList<InteractionGroup>()
        if (cursor.count > 0) {
            val groupRecords = HashMap<String, MutableList<String>>()
            val groupNames = HashMap<String, String>()
            cursor.moveToFirst()
            do {
                val groupId = cursor.getString(cursor.getColumnIndex("wwcdrugwwcid"))
                val pzn = cursor.getString(cursor.getColumnIndex("wwcdrugpzn"))
                val name = cursor.getString(cursor.getColumnIndex("wwc_name"))
                // The name of the last row of a group wins; rows are joined on the group id.
                groupNames.put(groupId, name)
                if (groupRecords[groupId] == null) {
                    groupRecords[groupId] = ArrayList<String>()
                }
                groupRecords[groupId]?.add(pzn)
            } while (cursor.moveToNext())

            // HashMap iteration order is unspecified, so groups are not emitted in the query's
            // ORDER BY order.
            for (groupId in groupRecords.keys) {
                // Both maps get an entry for every groupId read, so these lookups never return
                // null.
                val pznList = groupRecords[groupId]!!
                val name = groupNames[groupId]!!
                val group = InteractionGroup(pznList, name)
                interactionsGroups.add(group)
            }
        }
        return interactionsGroups
    }

    /**
     * Fetches the drug info from the API for the given PZN.
     * Network errors are passed on, any other error yields a not-found stub drug.
     */
    private fun fetchDrugOrNotFound(pzn: String): Single<Drug> {
        return drugManager.getDrug(pzn).onErrorResumeNext { error: Throwable ->
            AppLog.e(this, "Migration failed for pzn $pzn", error)
            // fail on a network error, otherwise fall back to the "not found" drug that keeps the PZN
            when (error) {
                is UnknownHostException -> Single.error(error)
                else -> Single.just(Drug.notFound(pzn))
            }
        }
    }

    /**
     * Logs finish of a migration for interactions.
     */
    private fun logInteractionMigration(migrated: List<InteractionEntry>, groups: List<InteractionGroup>) {
        AppLog.d(null, "migrateInteractions finished, migrated= " + migrated.size
            + " of " + groups.size)
    }

    /**
     * Builds the interaction entry for the given group from its migrated items.
     */
    private fun interactionsForGroup(group: InteractionGroup): Observable<InteractionEntry> {
        return Observable.fromIterable(group.pznList)
            .concatMap { pzn -> itemByPzn(pzn).toObservable() }
            .toList()
            .map { items -> InteractionEntry(name = group.name, items = items) }
            .toObservable()
    }

    /**
     * Reads the list of PZNs from old avo DB.
     */
    private fun readDrugPackagePzns(): List<String> {
        val avoDbFilePath = avoDbFile.absolutePath
        // use closes the database and the cursor even when reading throws, and also after the
        // early return.
        SQLiteDatabase.openDatabase(avoDbFilePath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            val cursor = db.rawQuery("SELECT * FROM drugpackages", null)
            cursor.use { cursor ->
                return readPznList(cursor)
            }
        }
    }


    /**
     * Fetches the drug for the given PZN and stores it as an item.
     *
     * Defaults to [Item.NULL_ITEM] on any error.
     */
    private fun itemByPzn(pzn: String) = fetchDrug(pzn)
        .flatMap { drugResponse -> drugManager.updateItem(Item().apply { setDrug(drugResponse) }) }
        .onErrorResumeNext { error: Throwable ->
            AppLog.e(this, "Migration failed for pzn $pzn " +
                "defaulting to ${Item.NULL_ITEM}", error)
            // UnknownHostException from fetchDrug also ends here, so a network error never fails
            // the interaction migration; each PZN still gets one list slot.
            Single.just(Item.NULL_ITEM)
        }

    // PUBLIC API


    /**
     * Deletes the avo DB file.
     *
     * @throws IllegalArgumentException If the old avo DB is not present.
     */
    fun deleteOldAvoDbFile() {
        // A missing file is an error, but a failed delete is only left unlogged.
        if (!isOldAvoDbPresent()) {
            throw IllegalArgumentException("Attempt to deleteOldAvoDbFile when the " +
                "database file is not present!")
        }
        if (avoDbFile.delete()) {
            AppLog.d(null, "Successfully deleted old avo DB!")
        }
    }

    /**
     * Deletes the local data of repositories.
     */
    @Throws(PersistenceException::class)
    fun resetRepositories() {
        // Interactions are deleted before items; if the first call throws, the items stay.
        interactionRepository.deleteAllInteractions()
        itemRepository.deleteAllItems()
    }

    /**
     * Checks whether the old avo DB is present on device.
     */
    fun isOldAvoDbPresent() = avoDbFile.exists()

    /**
     * Returns a single that migrates the drugs from the old DB and emits whether all of them
     * were migrated.
     *
     * PZNs that can not be found using the API are saved as not-found drugs; a network error
     * fails the migration.
     *
     * @throws IllegalArgumentException If the old avo DB is not present.
     */
    fun migrateDrugs(): Single<Boolean> {
        // This check runs when the method is called; the database itself is read only on
        // subscription, so the file could be gone by then.
        if (!isOldAvoDbPresent()) {
            throw IllegalArgumentException("Attempt to migrateDrugs " +
                "when there is no old avo DB present!")
        }

        // fromCallable defers opening the database until subscription, so a read error arrives as
        // onError rather than being thrown here.
        return Single.fromCallable { readDrugPackagePzns() }.flatMap { pznList ->
            Observable.fromIterable(pznList)
                .flatMapSingle { pzn -> fetchDrugOrNotFound(pzn) }
                .map { drugResponse -> Item().apply { setDrug(drugResponse) } }
                .concatMap { item ->
                    drugManager.updateItem(item).toObservable().onErrorResumeNext { error: Throwable ->
                        AppLog.d(this, "Migration failed item $error")
                        // A failed store drops the unsaved item from the list, so it does not
                        // count towards the total compared below.
                        Observable.empty<Item>()
                    }
                }
                .toList()
                .doOnSuccess { items -> AppLog.d(null, "migrateDrugs finished, migrated= " + items.size + " of " + pznList.size) }
                .map { items -> items.size == pznList.size }
        }
    }

    /**
     * Returns a single that migrates the interactions from the old DB and emits whether all
     * interaction groups were migrated.
     *
     * Each PZN of a group is fetched again from the API; items that fail are replaced by
     * [Item.NULL_ITEM].
     *
     * @throws IllegalArgumentException If the old avo DB is not present.
     */
    fun migrateInteractions(): Single<Boolean> {
        if (!isOldAvoDbPresent()) {
            throw IllegalArgumentException("Attempt to migrateInteractions " +
                "when there is no old avo DB present!")
        }

        // This is set inside the callable and read in the final map, which runs only after the
        // callable has emitted, so the count compared there is the one just read.
        var interactionGroups: List<InteractionGroup> = emptyList()

        return Observable.fromCallable {
            SQLiteDatabase.openDatabase(avoDbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
                    .use { db ->
                        val cursor = db.rawQuery(
                            "SELECT * FROM wwcdrugs " +
                                "INNER JOIN wwccs on wwccs._id_wwc == wwcdrugs.wwcdrugwwcid " +
                                "ORDER BY wwcdrugwwcid", null)
                        cursor.use { cursor ->
                            interactionGroups = buildInteractionGroups(cursor)
                            return@use interactionGroups
                        }
                    }
        }
            .flatMapIterable { it }
            .flatMap { interactionsForGroup(it) }
            .flatMapSingle { interactionEntry ->
                // now perform the interaction API call to fill missing data
                interactionManager.updateInteractionsData(interactionEntry).map { data ->
                    interactionEntry.interaction = data.interaction
                    interactionEntry.date = Date()
                    interactionRepository.saveInteraction(interactionEntry)
                    interactionEntry
                }
            }
            .toList()
            .map { interactions ->
                logInteractionMigration(interactions, interactionGroups)
                // interactionsForGroup yields exactly one entry per group, so an error from
                // updateInteractionsData fails the whole single instead of lowering this count.
                interactions.size == interactionGroups.size
            }
    }
}

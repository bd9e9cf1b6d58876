/*
 * Checks every stored drug item against the drug service again and downgrades items whose PZN no
 * longer resolves to free-text entries. runMigration wraps the whole sequence in a lazily run
 * Completable. migrateDrugs refreshes drug data and collects the not-found items.
 * deleteItemRelations removes their reminders and interaction links before converting them.
 * updateInteractions then refetches interaction results for every stored interaction entry, with
 * each step blocking on its DAO or network calls.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.migration

import android.content.Context

import com.j256.ormlite.dao.Dao

import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionItem
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.endpoints.InteractionService
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.ApiErrorMapper
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.ApiStatusCode

import io.reactivex.Completable

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugDataMigration(
    private val mItemDao: Dao<Item, Long>,
    private val mDrugDao: Dao<Drug, String>,
    private val mReminderDao: Dao<Reminder, Long>,
    private val mDrugManager: DrugManager,
    private val mInteractionEntryDao: Dao<InteractionEntry, Long>,
    private val mInteractionItemDao: Dao<InteractionItem, Long>,
    private val mInteractionService: InteractionService,
    private val context: Context
) {

    /**
     * Deletes the drug row first, then sets FREETEXT, so saveItem writes only the item row and
     * does not recreate the drug.
     */
    private fun convertToFreetext(items: List<Item>) {
        for (item in items) {
            mDrugDao.delete(item.drug)
            item.itemType = Item.ItemType.FREETEXT
            saveItem(item)
        }
    }

    /**
     * Walks every stored entry once per item; each matching link is deleted through its DAO and
     * from the entry's collection, and the entry is saved after each removal.
     */
    private fun removeInteractionEntries(items: List<Item>) {
        val entries = mInteractionEntryDao.queryForAll()
        if (entries != null) {
            for (item in items) {
                for (entry in entries) {
                    // A copy is iterated, because matching items are removed from entry.items.
                    for (interactionItem in entry.items.toList()) {
                        if (interactionItem.item!!._id == item._id) {
                            mInteractionItemDao.delete(interactionItem)
                            entry.items.remove(interactionItem)
                            mInteractionEntryDao.createOrUpdate(entry)
                        }
                    }
                    // An entry left with no linked items is deleted.
                    if (entry.items.isEmpty()) {
                        mInteractionEntryDao.delete(entry)
                    }
                }
            }
        }
    }

    /**
     * Deletes every reminder whose item ID matches one of the given items; a stored reminder
     * without an item throws NullPointerException.
     */
    private fun removeReminders(items: List<Item>) {
        val reminders = mReminderDao.queryForAll()
        if (reminders != null) {
            for (item in items) {
                for (reminder in reminders) {
                    if (reminder.item!!._id == item._id) {
                        mReminderDao.delete(reminder)
                    }
                }
            }
        }
    }

    private fun deleteItemRelations(items: List<Item>) {
        // An empty list skips the full-table queries; otherwise relations are removed before the
        // items are converted.
        if (items.isEmpty()) return

        removeInteractionEntries(items)
        removeReminders(items)
        convertToFreetext(items)
    }

    private fun saveItem(item: Item) {
        // Only drug items have a drug row to persist; free-text items write the item row alone.
        if (item.itemType == Item.ItemType.DRUG) {
            mDrugDao.createOrUpdate(item.drug)
        }

        mItemDao.createOrUpdate(item)
    }

    private fun migrateDrugs(): List<Item> {
        val updatedItems = mutableListOf<Item>()
        // Each stored drug item is refetched by PZN and saved; with three drug items where one PZN
        // returns NOT_FOUND, two are saved with fresh drug data and one is returned for
        // conversion.
        val drugItems = mItemDao.queryForEq("itemType", Item.ItemType.DRUG)

        for (item in drugItems) {
            try {
                item.drug = mDrugManager.getDrug(item.drug!!.pzn).blockingGet()
                saveItem(item)
            } catch (t: Throwable) {
                // Any other mapped status is rethrown, which fails the Completable and stops the
                // migration; items processed before it stay saved.
                when (ApiErrorMapper.map(t)) {
                    ApiStatusCode.NOT_FOUND -> {
                        val pzn = item.drug!!.pzn
                        // The not-found item keeps its PZN only in the free-text label and is not
                        // saved here; convertToFreetext persists it later.
                        item.drug = Drug()
                        item.freetext = context.getString(R.string.migration_freetext_pzn, pzn)
                        updatedItems.add(item)
                    }
                    else -> throw t
                }
            }
        }

        return updatedItems
    }

    private fun updateInteractions() {
        val interactions = mInteractionEntryDao.queryForAll()
        for (interaction in interactions) {
            val pznList = mutableListOf<String>()
            for (item in interaction.items) {
                pznList.add(item.item!!.drug!!.pzn!!)
                mInteractionService.getInteractions(pznList)
            }

            // The PZNs of all items in the entry are sent in one blocking request, and the result
            // replaces the stored interaction.
            interaction.interaction = mInteractionService.getInteractions(pznList).blockingGet()
            mInteractionEntryDao.createOrUpdate(interaction)
        }
    }

    fun runMigration(): Completable {
        // fromCallable defers all work until subscription, and any exception thrown by the steps
        // becomes the Completable's error.
        return Completable.fromCallable {
            // check all saved drugs. if pzn is not in list anymore -> "delete the drug" and convert to free text
            val updatedDrugsList = migrateDrugs()
            deleteItemRelations(updatedDrugsList)
            updateInteractions()
            // The Completable discards this return value.
            0
        }
    }
}

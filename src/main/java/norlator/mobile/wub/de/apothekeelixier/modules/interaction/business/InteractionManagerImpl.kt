/*
 * Handles interaction-check entries. It creates, loads, updates and deletes them through the
 * repository, each wrapped in a lazy Rx source, so repository work runs only on subscription and
 * on the caller's scheduler. Loading all entries fills in missing dates and names and writes those
 * fixes back. Interaction data is fetched by sending the entries' PZN codes to the service and
 * mapping the reply onto the entry with `InteractionsMapper`.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.interaction.business

import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.endpoints.InteractionService
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.persistence.InteractionRepository
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InteractionManagerImpl(private val interactionService: InteractionService,
                             private val interactionRepository: InteractionRepository,
                             private val applicationContext: Context): InteractionManager {
    override fun createInteractionEntry(entryDate: Date, drugItems: List<Item>): Single<InteractionEntry> {
        return Single.fromCallable {
            // The default name embeds the date as "d.M.yyyy", with day and month written without
            // leading zeros.
            val entry = InteractionEntry(date = entryDate, name = applicationContext.getString(R.string.interaction_default_name, entryDate?.let {
                SimpleDateFormat("d.M.yyyy", Locale.GERMAN).format(it)
            } ?: ""))

            drugItems.forEach { drugItem ->
                entry.addItem(drugItem)
            }
            // The entry is stored only after all items are added, so the repository receives the
            // complete item list.
            interactionRepository.createEntry(entry = entry)
            entry
        }
    }

    override fun getAll(): Single<List<InteractionEntry>> {
        return Single.fromCallable {
            this.interactionRepository.getAllEntries()
        }.flatMap { entryList ->
            nameEntries(entryList)
        }
    }

    override fun getInteractionEntryWithId(dbId: Long): Single<InteractionEntry> {
        return Single.fromCallable {
            interactionRepository.getEntry(dbId)
        }
    }

    override fun deleteInteractionWithId(dbId: Long): Completable {
        return Completable.fromCallable {
            interactionRepository.deleteEntry(dbId)
        }
    }

    override fun update(entry: InteractionEntry): Completable {
        return Completable.fromCallable {
            interactionRepository.updateEntry(entry)
        }
    }

    /**
     * The date is filled with the current time before the name is checked, so a generated name
     * always uses that date. Only entries that were changed are written back. Entries are emitted
     * in input order, and an empty list yields an empty list.
     */
    private fun nameEntries(entryList: List<InteractionEntry>): Single<List<InteractionEntry>> {
        return Observable.fromIterable(entryList).map { entry ->
            var changed = false
            if (entry.date == null) {
                entry.date = Date()
                changed = true
            }

            if (entry.name.isNullOrBlank()) {
                entry.name = applicationContext.getString(R.string.interaction_default_name, entry.date?.let {
                    SimpleDateFormat("d.M.yyyy", Locale.GERMAN).format(it)
                } ?: "")
                changed = true
            }
            if (changed) {
                this.interactionRepository.updateEntry(entry)
            }
            entry
        }.toList()
    }

    /**
     * A check needs at least two items. Each item must have a non-null item, drug and PZN, or `!!`
     * throws.
     */
    override fun updateInteractionsData(interactionEntry: InteractionEntry): Single<InteractionEntry> {
        return if (interactionEntry.items.isNotEmpty() && interactionEntry.items.size >= 2) {
            interactionService.getInteractions(pznCodes = interactionEntry.items.map {
                it.item!!.drug!!.pzn!!.run {
                    // Only one leading zero is removed, for example "01234567" becomes "1234567".
                    if (this.startsWith('0')) {
                        substring(1)
                    } else {
                        this
                    }
                }
            }).map(InteractionsMapper(interactionEntry))
        } else {
            // With fewer than two items, no service call is made. Clearing the field stops a
            // result from an earlier, larger item set from staying on the entry.
            interactionEntry.interaction = null
            Single.just(interactionEntry)
        }
    }
}

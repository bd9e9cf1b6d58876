/*
 * Declares the interaction-check operations as RxJava types: create an entry from a date and drug
 * items, read all entries or one by database id, delete or update an entry, and refresh an entry's
 * server result.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.interaction.business

import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import java.util.Date

/**
 * Interaction checks: stored entries and their results from the server.
 */
interface InteractionManager {

    fun createInteractionEntry(entryDate: Date, drugItems: List<Item>): Single<InteractionEntry>

    fun getAll(): Single<List<InteractionEntry>>

    /**
     * The id is the entry's generated database id, InteractionEntry.dbId.
     */
    fun getInteractionEntryWithId(dbId: Long): Single<InteractionEntry>

    fun deleteInteractionWithId(dbId: Long): Completable

    fun update(entry: InteractionEntry): Completable

    fun updateInteractionsData(interactionEntry: InteractionEntry): Single<InteractionEntry>
}

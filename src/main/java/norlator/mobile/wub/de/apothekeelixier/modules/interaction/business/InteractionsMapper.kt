/*
 * An RxJava Function that puts the result into the entry given at construction and returns that
 * same entry. It mutates the entry, so a second apply overwrites the first result.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.interaction.business

import io.reactivex.functions.Function
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionResult

/**
 * Puts the server's result into the entry.
 */
class InteractionsMapper(private val entry: InteractionEntry) : Function<InteractionResult, InteractionEntry> {

    override fun apply(result: InteractionResult): InteractionEntry {
        entry.interaction = result
        return entry
    }
}

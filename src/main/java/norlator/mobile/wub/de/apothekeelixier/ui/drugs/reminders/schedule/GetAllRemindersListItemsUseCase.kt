/*
 * Reads all reminders and hands their items to DrugListLoader, which builds the list rows.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.list.DrugListLoader

/**
 * The items that have a reminder, as list rows with their reminder.
 */
class GetAllRemindersListItemsUseCase(
    private val getAllRemindersUseCase: GetAllRemindersUseCase,
    private val drugListLoader: DrugListLoader
) {

    /**
     * Reminders without an item are dropped. The rows come from one loadDrugListItems call, made
     * after the reminder query finishes.
     */
    fun execute(): Single<List<DrugListItem>> =
        getAllRemindersUseCase.unscheduledStream()
            .flatMap { reminders -> drugListLoader.loadDrugListItems(reminders.mapNotNull { it.item }) }
}

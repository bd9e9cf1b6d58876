/*
 * Turns list items into drug list rows by pairing each item with its reminder and a selection
 * state. Reminders come once from the use case's Single and are matched to items by _id. The
 * output keeps the input order and size.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.list

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.SelectionState
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersUseCase

import io.reactivex.Single

class DrugListLoader(
    private val getAllRemindersUseCase: GetAllRemindersUseCase
) {
    /**
     * Emits one DrugListItem per input item. An empty list yields an empty list, and an error from
     * the reminder use case reaches the subscriber unchanged.
     */
    fun loadDrugListItems(items: List<Item>): Single<List<DrugListItem>> {
        return getAllRemindersUseCase.start()
            .map { reminders: List<Reminder> -> Pair(items, reminders) }
            .map { (items, reminders) ->
                items.map { item ->
                    val reminder = reminders.firstOrNull { rem ->
                        rem.item!!._id == item._id
                    }
                    DrugListItem(item, reminder, item.selectionState())
                }
            }
    }

    companion object {
        // Distribution state ids: 1 is selectable, 2 and 3 need a warning, others are not selectable.
        // A drug without a known distribution state is treated as id 2.
        private fun Item.selectionState(): SelectionState =
            if (isDrug()) when (val stateId = drug?.details?.distributionState?.id ?: 2) {
                1 ->
                    SelectionState.Selectable
                // The id is kept in the state. For example, a drug with no details gives
                // SelectableWithWarning(2), and id 5 gives NotSelectable.
                2, 3 ->
                    SelectionState.SelectableWithWarning(stateId)
                else ->
                    SelectionState.NotSelectable
            }
            else
                SelectionState.Selectable
    }
}

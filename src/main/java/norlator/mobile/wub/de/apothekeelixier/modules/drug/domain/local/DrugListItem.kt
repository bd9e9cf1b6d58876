package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.net.Uri
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import java.util.UUID

/**
 * A row of the item lists: the item, its first reminder and whether it can be and is selected.
 * The uuid keys the row's swipe state; stored items keep their id as uuid.
 */
data class DrugListItem(
    val item: Item,
    val reminder: Reminder?,
    val selectionState: SelectionState,
    val isSelected: Boolean = false,
    val uuid: String = item._id?.toString() ?: UUID.randomUUID().toString()
) {
    val hasReminder: Boolean get() = reminder != null

    val canBeSelected: Boolean get() = selectionState !is SelectionState.NotSelectable

    val itemImage: Uri? get() = item.getImageUrl()
}

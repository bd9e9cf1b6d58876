package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderPreferences

/**
 * Keeps an item (storing it first when it is new) as the one the reminders screen opens next.
 */
class SaveItemAsPendingReminderUseCase(
    private val itemStore: ItemStore,
    private val reminderPreferences: ReminderPreferences
) {

    fun save(item: Item): Completable = Completable.fromAction {
        val stored = if (item.isTemporal) itemStore.saveItem(item) else item
        reminderPreferences.pendingItemId = stored._id
    }
}

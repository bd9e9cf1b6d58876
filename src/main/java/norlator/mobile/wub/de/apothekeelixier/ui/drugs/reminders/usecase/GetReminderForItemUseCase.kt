package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

/**
 * The stored reminder of an item, or [Reminder.NONE] when the item has none (or is not stored yet).
 */
class GetReminderForItemUseCase(private val reminderDao: Dao<Reminder, Long>) {

    fun execute(item: Item): Single<Reminder> = Single.fromCallable {
        item._id?.let { id -> reminderDao.queryForEq(Reminder.COLUMN_ITEM, id).firstOrNull() } ?: Reminder.NONE
    }
}

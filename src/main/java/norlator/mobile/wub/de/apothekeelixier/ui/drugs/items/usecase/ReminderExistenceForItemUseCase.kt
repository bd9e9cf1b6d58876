/*
 * Counts the stored reminders that point at an item. IoMainSingle wraps this unscheduled stream
 * with the scheduling.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

/**
 * Whether a reminder is stored for the item.
 */
class ReminderExistenceForItemUseCase(private val reminderDao: Dao<Reminder, Long>) : IoMainSingle<Boolean, Item> {

    /**
     * An item without an id was never saved, so it cannot have a reminder, and the answer is false
     * without a query. Otherwise any count above zero, for example 2, gives true.
     */
    override fun unscheduledStream(param: Item): Single<Boolean> = Single.fromCallable {
        param._id?.let { id -> reminderDao.queryBuilder().where().eq(Reminder.COLUMN_ITEM, id).countOf() > 0 } ?: false
    }
}

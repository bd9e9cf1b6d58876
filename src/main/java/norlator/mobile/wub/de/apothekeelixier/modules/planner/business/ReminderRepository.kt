package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.SelectArg
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

import org.threeten.bp.Instant

/**
 * Reads the stored reminders.
 */
class ReminderRepository(private val dao: Dao<Reminder, Long>) {

    /**
     * Reminders that have not ended before [from]: no end date, or an end date at or after it.
     */
    fun findReminders(from: Instant): List<Reminder> =
        dao.queryBuilder()
            .where()
            .isNull(Reminder.COLUMN_END_DATE)
            .or()
            .ge(Reminder.COLUMN_END_DATE, SelectArg(SqlType.LONG, from.toEpochMilli()))
            .query()
}

/*
 * Reads every reminder row through the ORMLite DAO.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule

import com.j256.ormlite.dao.Dao
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder

/**
 * All stored reminders.
 */
class GetAllRemindersUseCase(private val reminderDao: Dao<Reminder, Long>) : IoMainSingle0<List<Reminder>> {

    /**
     * The query runs only when the Single is subscribed, and on the subscriber's thread, so
     * callers choose the schedulers.
     */
    override fun unscheduledStream(): Single<List<Reminder>> = Single.fromCallable { reminderDao.queryForAll() }
}

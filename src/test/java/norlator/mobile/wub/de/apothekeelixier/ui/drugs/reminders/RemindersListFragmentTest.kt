/*
 * Checks the reminders list on its own. storeMorningReminder writes an item and its daily morning
 * reminder straight into the app database. The list fragment is then added to a host activity, and
 * the tests read the rows it draws. The delete test also runs against the calendar that
 * deviceCalendar sets up, so the insert and delete statements the app sends to it can be counted
 * afterwards. The day plan and reminders screen tests reuse storeMorningReminder.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.app.Application
import android.provider.CalendarContract.Events
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.j256.ormlite.dao.Dao
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Stores a note item with a reminder of [dosage] tablets every morning. */
fun storeMorningReminder(app: Application, note: String, dosage: Double) {
    // Each call builds its own AppDatabaseHelper on the application. The screens launched
    // afterwards read the rows it writes.
    val helper = AppDatabaseHelper(app)
    // The item is created first, so it already has its id when the reminder that refers to it is
    // stored.
    val item = Item(note).also { helper.getDao<Dao<Item, Long>, Item>(Item::class.java).create(it) }
    val reminder = Reminder(item = item).apply {
        // The unit Tabletten is what the day plan prints after the dose, as in 2.0 Tabletten.
        setIntervalList(listOf(IntervalDaily(IntervalDaily.Option.MORNING).apply { this.dosage = dosage; dosageUnit = "Tabletten" }))
    }
    helper.getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java).create(reminder)
}

@RunWith(RobolectricTestRunner::class)
class RemindersListFragmentTest {

    @Test
    fun theListShowsEachItemWithAReminderAndItsHours() {
        // A dosage of 1.0 is enough here; only the hour is shown in the row.
        storeMorningReminder(RuntimeEnvironment.getApplication(), "Vitamin D", 1.0)
        val activity = launch(PharmacySearchHelpActivity::class.java)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, RemindersListFragment()).commitNow()

        val list = activity.findViewById<RecyclerView>(R.id.uiRemindersList)
        // The adapter binds after the commit, so the first child is awaited.
        val row = runUntil { list.getChildAt(0) }
        assertEquals("Vitamin D", row.findViewById<TextView>(R.id.title).text.toString())
        // MORNING shows as 08:00. The details test also reads back hour 8 for a morning slot.
        assertEquals("täglich: 08:00 Uhr", row.findViewById<TextView>(R.id.subtitle).text.toString())
        // One stored reminder gives exactly one row.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun aRowDeletesItsReminderOnceConfirmedAndTheCalendarKeepsNoEvents() {
        // The calendar is set up before the reminder and the screen exist, so the delete finds the
        // calendar permissions granted and a calendar to query.
        val calendar = deviceCalendar()
        storeMorningReminder(RuntimeEnvironment.getApplication(), "Vitamin D", 1.0)
        val activity = launch(PharmacySearchHelpActivity::class.java)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, RemindersListFragment()).commitNow()

        // The row's delete area only opens a confirmation. Nothing is removed until that dialog's
        // positive button is pressed.
        runUntil { activity.findViewById<RecyclerView>(R.id.uiRemindersList).getChildAt(0) }.findViewById<View>(R.id.delete_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The empty view shows once the last row is gone. After that, the database must hold no
        // reminders.
        runUntil { activity.findViewById<View>(R.id.uiRemindersListEmpty).isShown }
        assertEquals(0L, AppDatabaseHelper(activity).getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java).countOf())
        // The delete reaches the calendar as exactly one statement, on the events table.
        assertEquals(listOf(Events.CONTENT_URI), calendar.deleteStatements.map { it.uri })
        // No events are written anew after the delete.
        assertEquals(0, calendar.insertStatements.size)
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.j256.ormlite.dao.Dao
import com.karumi.dexter.DexterActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.RemindersDialogPicker
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import java.util.concurrent.TimeUnit

/** The device has a calendar that the app may write to (the calendar permissions granted); gives its content resolver. */
fun deviceCalendar(): ShadowContentResolver {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    return shadowOf(app.contentResolver).apply {
        setCursor(Calendars.CONTENT_URI, RoboCursor().apply { setColumnNames(listOf(Calendars._ID)); setResults(arrayOf(arrayOf<Any>(3L))) })
    }
}

/** A drug of PZN 01234567 stored as an item of my medicines. */
private fun storedDrugItem(helper: AppDatabaseHelper, name: String): Item {
    val drug = Drug("01234567", name).also { helper.getDao<Dao<Drug, String>, Drug>(Drug::class.java).create(it) }
    return Item().apply { setDrug(drug) }.also { helper.getDao<Dao<Item, Long>, Item>(Item::class.java).create(it) }
}

@RunWith(RobolectricTestRunner::class)
// the app's threeten clock reads the device's clock, as in the start command
@Config(instrumentedPackages = ["org.threeten.bp"])
class ReminderDetailsFragmentTest {

    @Test
    fun theFormAddsASlotAndTheStockAndSavesThemIntoTheCalendarAndTheAlarmWhoseTimesPostTheirDoses() {
        val app = RuntimeEnvironment.getApplication()
        // the device's clock shows 07:00, and its alarms go off when the clock passes their time
        val today = LocalDate.of(2026, 3, 2).atStartOfDay(ZoneId.systemDefault())
        SystemClock.setCurrentTimeMillis(today.plusHours(7).toInstant().toEpochMilli())
        ShadowAlarmManager.setAutoSchedule(true)
        val calendar = deviceCalendar()
        val helper = AppDatabaseHelper(app)
        val item = storedDrugItem(helper, "Aspirin")
        val reminders = helper.getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java)
        reminders.create(Reminder(item = item).apply { setIntervalList(listOf(IntervalDaily(IntervalDaily.Option.MORNING).apply { dosage = 1.0 })) })
        val stock = helper.getDao<Dao<DrugInventoryItem, String>, DrugInventoryItem>(DrugInventoryItem::class.java)
        stock.create(DrugInventoryItem("01234567", 1.0))

        val activity = launch(ReminderDetailsActivity::class.java, Intent(app, ReminderDetailsActivity::class.java).putExtra("KEY_ITEM", item))
        val form = activity.supportFragmentManager.fragments.filterIsInstance<ReminderDetailsFragment>().single()
        val save = activity.findViewById<TextView>(R.id.confirm_button)
        runUntil { save.text == app.getString(R.string.edit_reminder) && activity.findViewById<TextView>(R.id.package_picker_value).text == "1" }

        // a noon slot of two tablets; with the stock switch on, a stock of none cannot be saved
        form.onPickingCompleted(1, LocalTime.of(13, 0), 2f, Interval.RestrictionOption.NO_RESTRICTION, true)
        form.onItemPicked(5, 0)
        assertFalse(save.isEnabled)
        // the stock is picked in its dialog, which shows at a phone dialog's width, not only its content's
        activity.findViewById<View>(R.id.package_picker_value).performClick()
        val picker = runUntil { activity.supportFragmentManager.fragments.filterIsInstance<RemindersDialogPicker>().firstOrNull()?.view?.takeIf { it.width > 0 } }
        assertTrue(picker.width > activity.window.decorView.width * 3 / 4)
        picker.findViewById<NumberPicker>(R.id.numberPicker).value = 20
        picker.findViewById<View>(R.id.confirmButton).performClick()
        assertTrue(save.isEnabled)
        save.performClick()
        // the permission request's activity answers (both granted), then the reminder is saved
        runUntil {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { Robolectric.buildActivity(DexterActivity::class.java, it).setup() }
            calendar.insertStatements.isNotEmpty()
        }

        assertEquals(20.0, stock.queryForId("01234567").availableAmount, 0.0)
        assertEquals(listOf(8, 13), reminders.queryForAll().single().intervalList.filterNotNull().map { it.selectedLocalHour!!.hour })
        // 90 days of two doses, and the day the stock of 20 runs out
        val titles = calendar.insertStatements.filter { it.uri == Events.CONTENT_URI }.flatMap { it.bulkContentValues.map { event -> event.getAsString(Events.TITLE) } }
        assertEquals(180, titles.count { it == app.getString(R.string.reminder_syscal_generic_title) })
        assertEquals(1, titles.count { it == app.getString(R.string.reminder_syscal_drug_low_title) })

        // the clock moves on to each due time: its alarm starts the reminder service, which posts that time's dose in a
        // notification of its own and sets the alarm of the next time
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        listOf(8L to "Aspirin 1 Dosis", 13L to "Aspirin 2 Dosen").forEach { (hour, dose) ->
            val due = today.plusHours(hour).toInstant().toEpochMilli()
            runUntil { alarms.peekNextScheduledAlarm()?.triggerAtTime == due }
            ShadowLooper.idleMainLooper(due - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
            Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val notification = notifications.getNotification((due / 60_000).toInt())
            assertEquals(listOf(dose), notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        }
        runUntil { stock.queryForId("01234567").availableAmount == 17.0 }
    }

    @Test
    fun aNewReminderForAPickedDrugSavesOnceNoEndDateIsChosen() {
        val app = RuntimeEnvironment.getApplication()
        val calendar = deviceCalendar()
        val helper = AppDatabaseHelper(app)
        val item = storedDrugItem(helper, "Ibuprofen")
        val activity = launch(ReminderDetailsActivity::class.java, Intent(app, ReminderDetailsActivity::class.java).putExtra("KEY_ITEM", item))
        val form = activity.supportFragmentManager.fragments.filterIsInstance<ReminderDetailsFragment>().single()
        val save = activity.findViewById<TextView>(R.id.confirm_button)

        // a morning slot alone cannot be saved: an end date is asked for until "no end date" is chosen
        form.onPickingCompleted(0, LocalTime.of(8, 0), 1f, Interval.RestrictionOption.NO_RESTRICTION, true)
        assertFalse(save.isEnabled)
        activity.findViewById<TextView>(R.id.uiRemindersNoEndDate).performClick()
        assertTrue(save.isEnabled)
        save.performClick()
        runUntil {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { Robolectric.buildActivity(DexterActivity::class.java, it).setup() }
            calendar.insertStatements.isNotEmpty()
        }
        val reminder = helper.getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java).queryForAll().single()
        assertEquals(item._id, reminder.item!!._id)
        assertEquals(null, reminder.getEndDate())
    }
}

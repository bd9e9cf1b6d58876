/*
 * Robolectric tests drive ForegroundService by building it with an intent and calling create and
 * then startCommand. They then read the results from shadows of the notification and alarm
 * managers and from the database. Reminders go in as extras packed by ReminderBundler.bundle along
 * with a number, which the first test reads back as the notification id. The alarm test unpacks
 * the alarm's intent with extractReminders to check the round trip. A plain intent without those
 * extras checks the early stop, and the stock test seeds drug, item and inventory rows through
 * AppDatabaseHelper DAOs before the service runs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import com.j256.ormlite.dao.Dao
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.AddToCartActivity
import org.robolectric.shadows.ShadowToast
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderBundler
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.storeMorningReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {

    @Test
    fun dueRemindersArePostedAsOneNotificationOnTheReminderChannel() {
        val app = RuntimeEnvironment.getApplication()
        // Two reminders, one with a dose of 1.0 and one with a null dose, so the notification must
        // cope with a missing amount; the trailing 7 is the id under which the notification is
        // looked up below.
        val extras = ReminderBundler().bundle(
            listOf(ReminderNotificationData("Aspirin", 1.0), ReminderNotificationData("Ibuprofen", null)), 7)
        // startCommand(0, 1) passes flags 0 and start id 1; only the effects on system services
        // are checked, so the controller is not kept.
        Robolectric.buildService(ForegroundService::class.java, ForegroundService.newIntent(app, extras))
            .create().startCommand(0, 1)

        val manager = app.getSystemService(NotificationManager::class.java)
        // getNotification(7) finds the notification posted under the id given to bundle; any other
        // id gives null and the next line fails.
        val notification = shadowOf(manager).getNotification(7)
        // the channel the reminder notifier creates, so the notification is not dropped
        assertEquals("REMINDER_NOTIFICATION_CHANNEL", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        // The title carries the number of bundled reminders, 2 here, and the next line expects one
        // text line for each of them.
        assertEquals("2 Erinnerungen", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
        // its tap opens the main screen at the reminders
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The extra under NAVIGATION_INTENT_EXTRA must equal the string resource of
        // AppNavigation.REMINDERS.intentNavigationUri, the same navigation string the main screen
        // is reached by.
        assertEquals(app.getString(AppNavigation.REMINDERS.intentNavigationUri), tap.getStringExtra("NAVIGATION_INTENT_EXTRA"))
    }

    @Test
    fun aStartWithoutTheReminderActionLeavesTheForegroundAtOnce() {
        val app = RuntimeEnvironment.getApplication()
        // An intent with no action and no reminder extras; get() returns the service so its shadow
        // can be asked whether it left the foreground and stopped itself.
        val service = Robolectric.buildService(ForegroundService::class.java, Intent(app, ForegroundService::class.java))
            .create().startCommand(0, 1).get()
        // Both flags must hold: the foreground is dropped and the service stops itself.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun firedRemindersSetTheAlarmOfTheNextDueTime() {
        val app = RuntimeEnvironment.getApplication()
        // Stores a reminder that the test expects next at 8:00, so a next due time exists after
        // the fired one.
        storeMorningReminder(app, "Vitamin D", 1.0)
        val fired = ReminderBundler().bundle(listOf(ReminderNotificationData("Vitamin D", 1.0)), 1)
        Robolectric.buildService(ForegroundService::class.java, ForegroundService.newIntent(app, fired))
            .create().startCommand(0, 1)

        // runUntil waits until the AlarmManager shadow reports a scheduled alarm and returns it.
        val alarm = runUntil { shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm }
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        // The next 8:00 in the system zone: at 07:30 this is today's 8:00, while at 08:00 or later
        // it moves to tomorrow, since isAfter is false for an equal time.
        val morning = now.with(LocalTime.of(8, 0)).let { if (it.isAfter(now)) it else it.plusDays(1) }
        // Compared to the millisecond, so the alarm must be set at 8:00 with zero seconds and
        // nanos, as with(LocalTime.of(8, 0)) gives.
        assertEquals(morning.toInstant().toEpochMilli(), alarm.triggerAtMs)
        // the alarm starts the service with that time's reminders
        val due = ReminderBundler().extractReminders(shadowOf(alarm.operation).savedIntent.extras)
        assertEquals(listOf(ReminderNotificationData("Vitamin D", 1.0)), due)
    }

    @Test
    fun aDoseThatUsesUpTheStockOffersTheDrugForTheCart() {
        val app = RuntimeEnvironment.getApplication()
        val helper = AppDatabaseHelper(app)
        // The id 01234567 links the drug, the item, the inventory row and the reminder, which gets
        // the same string as its third argument.
        val drug = Drug("01234567", "Aspirin").also { helper.getDao<Dao<Drug, String>, Drug>(Drug::class.java).create(it) }
        helper.getDao<Dao<Item, Long>, Item>(Item::class.java).create(Item().apply { setDrug(drug) })
        val stock = helper.getDao<Dao<DrugInventoryItem, String>, DrugInventoryItem>(DrugInventoryItem::class.java)
        // The stock holds exactly 1.0, the same as the reminder's dose, so one intake brings it to
        // 0.0.
        stock.create(DrugInventoryItem("01234567", 1.0))
        val fired = ReminderBundler().bundle(listOf(ReminderNotificationData("Aspirin", 1.0, "01234567")), 3)
        Robolectric.buildService(ForegroundService::class.java, ForegroundService.newIntent(app, fired))
            .create().startCommand(0, 1)

        // Waits for the notification posted under id 12432 after the dose is taken.
        val lowStock = runUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(12432) }
        // A delta of 0.0 demands exactly 0.0: 1.0 in stock minus the 1.0 dose.
        assertEquals(0.0, stock.queryForId("01234567").availableAmount, 0.0)
        // its tap opens the cart screen on top, which puts the drug into the cart
        val cartIntent = shadowOf(lowStock.contentIntent).savedIntents.last()
        assertEquals(AddToCartActivity::class.java.name, cartIntent.component!!.className)
        // launch starts AddToCartActivity with that intent; the test waits until it finishes
        // itself and then reads the toast it left.
        val cart = launch(AddToCartActivity::class.java, cartIntent)
        runUntil { cart.isFinishing }
        // The toast reports the count 1 for the single drug added.
        assertEquals("1 Arzneimittel zur Vorbestellung hinzugefügt", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Builds reminder schedules from a real database for a window from a fixed Monday at midnight to
 * Wednesday noon. Each test stores its reminders and a stock of three Aspirin, then reads the dose
 * times and the moment the stock runs out. It also checks the texts that DosageFormatter gives for
 * doses, days and hours, and how ReminderConverter turns stored interval lists into current ones
 * or refuses them.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import com.j256.ormlite.dao.Dao
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.usecases.DrugInventory
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalHourly
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalManual
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.persistence.GsonPersisterIntervalList
import norlator.mobile.wub.de.apothekeelixier.persistence.ReminderConverter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
/** The reminders' rules: schedule over a window with the stock, dose and duration texts, old stored intervals. */
class ReminderRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The window and every expected dose time are counted from this midnight in the device's zone,
     * so the times compare as instants in any zone.
     */
    private val monday = ZonedDateTime.of(2026, 12, 14, 0, 0, 0, 0, ZoneId.systemDefault())

    /** The schedule from Monday to Wednesday noon, with a stock of three Aspirin and the reminders that [store] adds. */
    private fun scheduleWithThreeAspirin(store: (drug: Drug, items: Dao<Item, Long>, reminders: Dao<Reminder, Long>) -> Unit): ReminderSchedule {
        // The drug, its items, the reminders and the stock entry share this one helper's database,
        // so the scheduler's inventory and reminder repository see what [store] created.
        val helper = AppDatabaseHelper(app)
        val drug = Drug("01234567", "Aspirin").also { helper.getDao<Dao<Drug, String>, Drug>(Drug::class.java).create(it) }
        val reminders = helper.getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java)
        store(drug, helper.getDao(Item::class.java), reminders)
        val inventory = helper.getDao<Dao<DrugInventoryItem, String>, DrugInventoryItem>(DrugInventoryItem::class.java)
        // The stock entry carries the same number as the drug created above, which is how the
        // three units are tied to Aspirin.
        inventory.create(DrugInventoryItem("01234567", 3.0))
        return ReminderScheduler(DrugInventory(inventory), ReminderRepository(reminders))
            .buildSchedule(monday.toInstant(), monday.plusDays(2).withHour(12).toInstant()).blockingGet()
    }

    @Test
    fun aWindowHoldsTheDosesOfTheRemindersNotEndedAndTheMomentTheStockRunsOut() {
        val schedule = scheduleWithThreeAspirin { drug, items, reminders ->
            // from 8 to 20 every 12 hours: 8:00 and 20:00, one each
            val hourly = IntervalFromTo(8, 20, 12).fillHours().apply { dosage = 1.0 }
            // The item is created before the reminder that points to it. One unit at 8:00 and at
            // 20:00 of each day.
            reminders.create(Reminder(item = Item().apply { setDrug(drug) }.also { items.create(it) }).apply { setIntervalList(listOf(hourly)) })
            // a reminder that ended the day before
            reminders.create(Reminder(item = Item("Alt").also { items.create(it) }).apply {
                // This reminder's item has no drug, and its end date is the Sunday before the
                // window, so it adds no doses at all.
                setIntervalList(listOf(IntervalDaily()))
                setEndDate(monday.minusDays(1).toInstant().toEpochMilli())
            })
        }

        // The window ends at Wednesday noon, so Wednesday's 20:00 dose falls outside it and five
        // doses remain. Three units at one each run out at the third dose, Tuesday 8:00.
        val doses = listOf(monday.withHour(8), monday.withHour(20), monday.plusDays(1).withHour(8), monday.plusDays(1).withHour(20), monday.plusDays(2).withHour(8))
        assertEquals(doses.map { it.toInstant() }, schedule.reminderEvents.map { it.time })
        // the third dose uses the stock of three up
        assertEquals(listOf(SupplyLowEvent(doses[2].toInstant())), schedule.supplyLowEvents)
    }

    @Test
    fun theStockRunsOutAtTheEarliestDoseOfAllTheDrugsReminders() {
        val schedule = scheduleWithThreeAspirin { drug, items, reminders ->
            // an evening and a morning reminder, one each
            listOf(IntervalDaily.Option.EVENING, IntervalDaily.Option.MORNING).forEach { option ->
                reminders.create(Reminder(item = Item().apply { setDrug(drug) }.also { items.create(it) })
                    .apply { setIntervalList(listOf(IntervalDaily(option).apply { dosage = 1.0 })) })
            }
        }

        // Monday's morning and evening and Tuesday's morning use the three up
        val tuesdayMorning = schedule.reminderEvents.map { it.time }.sorted()[2]
        // The two reminders are counted together against one stock. Sorted over both, the third
        // dose is the one that brings the total to three, so that dose's time is the one moment
        // the stock runs out.
        assertEquals(listOf(SupplyLowEvent(tuesdayMorning)), schedule.supplyLowEvents)
    }

    @Test
    fun aStoredWeeklyReminderHasItsDosesOnlyOnItsWeekday() {
        val schedule = scheduleWithThreeAspirin { drug, items, reminders ->
            // once a week in the morning, counted from a Tuesday, as an earlier version stored it
            val weekly = IntervalManual(IntervalManual.NumberOption._1x, IntervalManual.FrequencyOption.WEEKLY_MORNINGS, monday.plusDays(1))
            reminders.create(Reminder(item = Item().apply { setDrug(drug) }.also { items.create(it) }).apply { setIntervalList(listOf(weekly)) })
        }

        // Only the Tuesday of the window matches the stored weekday, so one dose at 8:00 results.
        // Monday and Wednesday morning have none.
        assertEquals(listOf(monday.plusDays(1).withHour(8).toInstant()), schedule.reminderEvents.map { it.time })
    }

    @Test
    fun dosesShowAsQuartersHalvesOrWholesAndDurationsInDays() {
        val formatter = DosageFormatter(app)
        // The assertions show 0.3 shown as a quarter and 2.5 shown as the whole 2, not as a whole
        // with a half.
        assertEquals(listOf("1/4", "1/2", "2"), listOf(0.3f, 0.5f, 2.5f).map { formatter.formatFraction(it) })
        assertEquals("1/2 Tablette", formatter.formatDosageWithAmount(0.5f, true))
        assertEquals("3 Tage", formatter.formatDays(3))
        assertEquals("alle 2 Stunden", formatter.formatHours(2))
    }

    @Test
    fun oldHourRangesBecomeFromToIntervalsAndManualOnesAreRefused() {
        val persister = GsonPersisterIntervalList.instance()
        val hourly = ReminderConverter(1, persister.encodeIntervalsToString(listOf(IntervalHourly(IntervalHourly.Option.FROM_8_TO_20)))).apply { convert() }
        // The converted list is decoded again and must hold exactly one interval, a from-to one.
        // Its day plan is every hour from 8 to 20, both ends included.
        val converted = persister.decodeIntervalsFromString(hourly.encodeIntervals()!!)!!.single() as IntervalFromTo
        assertEquals((8..20).toList(), converted.selectHoursToDayPlan())
        // A list holding a manual interval comes out of the conversion marked unsupported rather
        // than converted.
        assertTrue(ReminderConverter(2, persister.encodeIntervalsToString(listOf(IntervalManual()))).apply { convert() }.isUnsupported())
    }
}

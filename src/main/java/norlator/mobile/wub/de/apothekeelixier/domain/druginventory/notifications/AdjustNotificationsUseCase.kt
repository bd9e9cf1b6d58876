package norlator.mobile.wub.de.apothekeelixier.domain.druginventory.notifications

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.usecases.DrugInventory
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.SaveDrugInventoryUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.InventoryLedger
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderAlarm
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData
import org.threeten.bp.ZonedDateTime

/**
 * Takes the doses of fired reminders from the drug inventory and gives the drugs whose stock is used up,
 * by the same rule as the calendar's supply-low events ([InventoryLedger]); then sets the alarm of the next due
 * reminders.
 */
class AdjustNotificationsUseCase(
    private val drugInventory: DrugInventory,
    private val saveDrugInventoryUseCase: SaveDrugInventoryUseCase,
    private val itemStore: ItemStore,
    private val reminderAlarm: ReminderAlarm
) {

    /** [adjustment]: the time the reminders fired. */
    fun execute(adjustment: ZonedDateTime) = Adjustment(adjustment)

    inner class Adjustment(private val adjustment: ZonedDateTime) {

        /** [keepInventory]: true only checks the stock, false also stores what is left after the doses. */
        fun withConfiguration(keepInventory: Boolean) = Configured(adjustment, keepInventory)
    }

    inner class Configured(private val adjustment: ZonedDateTime, private val keepInventory: Boolean) {

        fun forReminders(reminders: List<ReminderNotificationData>): Single<List<Pair<Item, DrugInventoryItem>>> =
            drugInventory.loadAllItems().map { items ->
                val ledger = InventoryLedger(items)
                val depleted = linkedSetOf<String>()
                reminders.forEach { reminder ->
                    val pzn = reminder.pzn
                    val dosage = reminder.dosage
                    if (!pzn.isNullOrBlank() && dosage != null && ledger.isAvailable(pzn)) {
                        ledger.reserve(pzn, dosage) { depleted += pzn }
                    }
                }
                val touched = reminders.mapNotNull { it.pzn }.distinct().filter { ledger.isAvailable(it) }
                // A stock is never stored below zero.
                val updated = touched.map { DrugInventoryItem(it, maxOf(ledger.availableAmount(it) ?: 0.0, 0.0)) }
                if (!keepInventory) {
                    updated.forEach { saveDrugInventoryUseCase.unscheduledStream(it.pzn, it.availableAmount).blockingAwait() }
                }
                AppLog.i(this, "inventory adjusted at $adjustment for ${touched.size} drugs, ${depleted.size} used up")
                updated.filter { it.pzn in depleted }
                    .mapNotNull { inventoryItem -> itemStore.getItemByPzn(inventoryItem.pzn)?.let { it to inventoryItem } }
            }.flatMap { lowStock -> reminderAlarm.scheduleAfter(adjustment.toInstant()).toSingleDefault(lowStock) }
    }
}

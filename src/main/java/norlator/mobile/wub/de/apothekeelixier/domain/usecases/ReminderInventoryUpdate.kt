/*
 * Carries a reminder update through to drug inventory. Items that are not drugs complete at once
 * and change nothing. For a drug, a positive available amount is saved under its pzn; any other
 * amount deletes the item's inventory.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainCompletable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderUpdate

import io.reactivex.Completable

class ReminderInventoryUpdate(
    private val saveDrugInventoryUseCase: SaveDrugInventoryUseCase,
    private val deleteDrugInventoryUseCase: DeleteDrugInventoryUseCase
) : IoMainCompletable<ReminderUpdate> {

    override fun unscheduledStream(update: ReminderUpdate): Completable {
        return when {
            update.item.itemType != Item.ItemType.DRUG -> Completable.complete()
            // The strict greater-than puts an amount of zero into the delete branch, so the
            // inventory is removed rather than stored as zero.
            update.availableAmount > 0 -> {
                // A missing drug or pzn is not rejected here; orEmpty passes it on as an empty
                // string.
                saveDrugInventoryUseCase.start(update.item.drug?.pzn.orEmpty(), update.availableAmount)
            }
            else -> deleteDrugInventoryUseCase.start(update.item)
        }
    }
}

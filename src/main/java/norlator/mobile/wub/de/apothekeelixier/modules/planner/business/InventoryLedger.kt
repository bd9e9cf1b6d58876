package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem

/**
 * A working copy of the drug inventory: scheduled doses are reserved against each PZN's available amount.
 */
class InventoryLedger(items: List<DrugInventoryItem>) {

    private val remaining: MutableMap<String, Double> =
        items.associateTo(mutableMapOf()) { it.pzn to it.availableAmount }

    fun isAvailable(pzn: String): Boolean = remaining.containsKey(pzn)

    /** What is left of the PZN's stock after the reserved doses, or null when it has no inventory entry. */
    fun availableAmount(pzn: String): Double? = remaining[pzn]

    /**
     * Takes [amount] from the PZN's stock; calls [onDepleted] when this dose uses the stock up (nothing left after it).
     */
    fun reserve(pzn: String, amount: Double, onDepleted: () -> Unit) {
        val left = remaining[pzn] ?: return
        val afterDose = left - amount
        remaining[pzn] = afterDose
        if (afterDose <= 0.0) {
            onDepleted()
        }
    }
}

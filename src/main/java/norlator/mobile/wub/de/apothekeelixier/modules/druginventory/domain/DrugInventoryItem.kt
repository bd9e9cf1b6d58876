package norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * How much of a drug (by PZN) the user has at home; at most one entry per PZN.
 */
@DatabaseTable(tableName = "drug_inventory")
data class DrugInventoryItem(
    @DatabaseField(columnName = COLUMN_PZN, id = true)
    var pzn: String = "",

    @DatabaseField(columnName = COLUMN_AVAILABLE_AMOUNT)
    var availableAmount: Double = 0.0
) {

    companion object {
        const val COLUMN_PZN = "pzn"
        const val COLUMN_AVAILABLE_AMOUNT = "available_amount"

        /**
         * Stands for "no inventory entry for this PZN".
         */
        @JvmField
        val NULL = DrugInventoryItem("", 0.0)
    }
}

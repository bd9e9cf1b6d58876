/*
 * A link row that joins an InteractionEntry to a drug Item through ORMLite foreign columns. The
 * item is refreshed on load and created if it is missing.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * One drug item of an interaction check.
 */
@DatabaseTable(tableName = InteractionItem.TABLE_NAME)
class InteractionItem(@DatabaseField(columnName = COLUMN_ITEM, foreign = true, foreignAutoRefresh = true,
                              foreignAutoCreate = true, maxForeignAutoRefreshLevel = 5)
                      var item: Item? = null,

                      @DatabaseField(columnName = COLUMN_ENTRY, foreign = true)
                      var entry: InteractionEntry? = null) {

    /**
     * Stays 0 until itemDao.create runs. InteractionRepository saves only the items whose id is 0,
     * and it deletes the stored items whose ids the entry no longer holds.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    var id: Long = 0

    /**
     * Null when no item is set; otherwise the item's own getDrug result.
     */
    fun getDrug(): Drug? = item?.getDrug()

    companion object {
        const val TABLE_NAME = "interaction_items"
        const val COLUMN_ID = "_id"
        const val COLUMN_ITEM = "item_id"
        const val COLUMN_ENTRY = "entry_id"
    }
}

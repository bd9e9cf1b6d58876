/*
 * One ORMLite row for a read leaflet. LeafletsHistoryManager finds these rows by item_id and lists
 * them by last_viewed, newest first. A null id lets the database generate one on insert.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain

import android.provider.BaseColumns
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import java.util.Date

/** A leaflet the user has read: its item and when it was last opened. */
@DatabaseTable(tableName = LeafletHistory.TABLE_NAME)
data class LeafletHistory(
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = COLUMN_ID)
    var id: Long? = null,

    @DatabaseField(columnName = COLUMN_ITEM, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    var item: Item? = null,

    @DatabaseField(columnName = COLUMN_LAST_VIEWED)
    var lastViewed: Date? = null
) {
    companion object {
        const val TABLE_NAME = "leaflet_history"
        /**
         * The standard Android id column name from BaseColumns.
         */
        const val COLUMN_ID = BaseColumns._ID
        const val COLUMN_ITEM = "item_id"
        const val COLUMN_LAST_VIEWED = "last_viewed"
    }
}

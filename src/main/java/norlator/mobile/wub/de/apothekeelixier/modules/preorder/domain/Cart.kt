package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

import android.provider.BaseColumns
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/**
 * One reservation: open while the user fills it, closed once it was sent. Its orders are kept in
 * their own table and put into [orderList] when the cart is loaded.
 */
@DatabaseTable(tableName = Cart.TABLE_NAME)
data class Cart(
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = COLUMN_ID)
    var id: Long? = null,

    @DatabaseField(columnName = COLUMN_IS_OPEN)
    var isOpen: Boolean? = null,

    @DatabaseField(columnName = COLUMN_DATE)
    var date: Date? = null,

    @DatabaseField(columnName = COLUMN_DATE_MODIFIED)
    var dateModified: Date? = null,

    @DatabaseField(columnName = COLUMN_DATE_SENT)
    var dateSent: Date? = null,

    @DatabaseField(columnName = COLUMN_ORDER_DUE)
    var orderDue: Date? = null,

    /** The branch of the pharmacy where the cart is picked up; null for the main pharmacy. */
    @DatabaseField(columnName = COLUMN_BRANCH_ID)
    var branchId: String? = null
) {

    var orderList: List<Order>? = null

    companion object {
        const val TABLE_NAME = "carts"
        const val COLUMN_ID = BaseColumns._ID
        const val COLUMN_IS_OPEN = "is_open"
        const val COLUMN_DATE = "date"
        const val COLUMN_DATE_MODIFIED = "date_modified"
        const val COLUMN_DATE_SENT = "date_sent"
        const val COLUMN_ORDER_DUE = "order_due"
        const val COLUMN_BRANCH_ID = "branch_id"
    }
}

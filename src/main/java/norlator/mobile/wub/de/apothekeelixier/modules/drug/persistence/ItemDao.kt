package norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import java.sql.SQLException

/**
 * DAO of the items table; finds a stored item equal to a new one (same drug, photo or text).
 */
class ItemDao(connectionSource: ConnectionSource, dataClass: Class<Item>) : BaseDaoImpl<Item, Long>(connectionSource, dataClass) {

    @Throws(SQLException::class)
    fun equalItem(data: Item): Item? {
        val type = data.itemType ?: return null
        val where = queryBuilder().where().eq(Item.COLUMN_ITEM_TYPE, SelectArg(type))
        when (type) {
            Item.ItemType.DRUG -> where.and().eq(Item.COLUMN_DRUG, SelectArg(data.drug?.pzn ?: return null))
            Item.ItemType.PHOTO -> where.and().eq(COLUMN_PHOTO, SelectArg(data.photo?._id ?: return null))
            Item.ItemType.FREETEXT -> where.and().eq(Item.COLUMN_FREETEXT, SelectArg(data.freetext ?: return null))
        }
        return where.queryForFirst()
    }

    companion object {
        /** ORMLite's default column name of the foreign photo field. */
        private const val COLUMN_PHOTO = "photo_id"
    }
}

/*
 * Item is an ORMLite-persisted, parcelable list entry whose itemType decides which payload counts:
 * drug, photo or free text. setDrug and setPhoto also switch the type, and the matching getters
 * throw when the type differs, so callers check itemType or isDrug first. favorite has three
 * states: null means the user never chose. An entry with no generated _id is treated as not yet
 * stored in the database.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemDao
import kotlinx.android.parcel.Parcelize

/**
 * Data model class for a list entry: a drug, a photo or free text.
 */
@DatabaseTable(tableName = Item.TABLE_NAME, daoClass = ItemDao::class)
@Parcelize
data class Item(@Expose(serialize = false, deserialize = false)
                @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
                var _id: Long? = null,

                @DatabaseField(columnName = COLUMN_FREETEXT)
                var freetext: String? = "",

                @DatabaseField
                var category: String? = "",

                @DatabaseField(columnName = COLUMN_ITEM_TYPE)
                var itemType: ItemType? = ItemType.FREETEXT,

                @DatabaseField(columnName = COLUMN_FAVOURITE)
                internal var favorite: Boolean? = null,

                @DatabaseField(columnName = COLUMN_ORDER, canBeNull = true)
                var order: Long? = null,

                @DatabaseField(columnName = COLUMN_DRUG, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
                internal var drug: Drug? = null,

                @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
                internal var photo: Photo? = null) : Parcelable {

    /**
     * All other fields keep their defaults. Because _id stays null, isTemporal is true until the
     * entry is saved.
     */
    constructor(freetext: String) : this() {
        this.freetext = freetext
        this.itemType = ItemType.FREETEXT
    }

    /**
     * Throws IllegalStateException for any type other than DRUG. It can still return null when no
     * drug is attached.
     */
    fun getDrug(): Drug? {
        if (itemType != ItemType.DRUG) {
            throw IllegalStateException("Cannot access Drug for type: $itemType")
        }
        return drug
    }

    fun getPhoto(): Photo? {
        if (itemType != ItemType.PHOTO) {
            throw IllegalStateException("Cannot access Photo for type: $itemType")
        }
        return photo
    }

    /**
     * The type changes along with the field so getDrug stops throwing. Any photo already set is
     * left in place.
     */
    fun setDrug(drug: Drug) {
        itemType = ItemType.DRUG
        this.drug = drug
    }

    fun setPhoto(photo: Photo) {
        itemType = ItemType.PHOTO
        this.photo = photo
    }

    fun setFavorite(favorite: Boolean) {
        this.favorite = favorite
    }

    /**
     * Tells an explicit false apart from never set, a difference isFavorite hides because it maps
     * null to false.
     */
    val isFavouriteSet: Boolean
        get() = favorite != null

    var isFavorite: Boolean
        get() = favorite ?: false
        /**
         * The JVM name avoids a signature clash with the explicit setFavorite(Boolean) method.
         */
        @JvmName("assignFavorite")
        set(value) = setFavorite(value)

    fun isDrug() = itemType == ItemType.DRUG

    /**
     * True only when the drug's selling state id equals 4. If any link in the chain is null, the
     * result is false.
     */
    val isNarcotic: Boolean
        get() = drug?.details?.sellingState?.id == 4

    /**
     * Comparing with false means a missing drug, or a null result from isOrderable, does not count
     * as blocked.
     */
    val isBlockedFromOrder
        get() = isDrug() && drug?.isOrderable() == false

    val isTemporal: Boolean
        get() {
            // check whether _id == null, meaning this is not a managed object
            return _id == null
        }

    enum class ItemType {
        DRUG,
        PHOTO,
        FREETEXT
    }

    companion object {
        // table name in the SQLite database
        const val TABLE_NAME = "items"
        const val COLUMN_FREETEXT = "freetext"
        const val COLUMN_ITEM_TYPE = "itemType"
        const val COLUMN_FAVOURITE = "is_favourite"
        const val COLUMN_ORDER = "itemOrder"
        const val COLUMN_DRUG = "drug"

        /**
         * One shared instance with defaults: FREETEXT type, empty text and null _id.
         */
        val NULL_ITEM = Item()
    }
}

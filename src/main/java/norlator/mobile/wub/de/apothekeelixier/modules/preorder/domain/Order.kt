/*
 * Defines a cart line that ORMLite stores in the orders table and that Android can pass between
 * components as a Parcelable. A line holds an item, an offer or both, plus an amount, a sort
 * position and a substitute flag. The item is a foreign row that is created and refreshed along
 * with the order. The offer is saved into one column through GsonPersister. The cart link is
 * declared outside the primary constructor, so data-class equality, copy and destructuring ignore
 * it, and the parcel format leaves it out.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns

import com.google.gson.annotations.Expose
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.persistence.GsonPersister

@DatabaseTable(tableName = "orders")
data class Order(
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = COLUMN_ID)
    @Expose(serialize = false, deserialize = false)
    var id: Long? = null,

    @DatabaseField(
        columnName = COLUMN_ITEM,
        foreign = true, foreignAutoRefresh = true,
        foreignAutoCreate = true, maxForeignAutoRefreshLevel = 5
    )
    var orderItem: Item? = null,

    @DatabaseField(columnName = COLUMN_OFFER, persisterClass = GsonPersister::class)
    var offer: Offer? = null,

    @DatabaseField(columnName = COLUMN_SORT_ORDER)
    var sortOrder: Int = Int.MAX_VALUE,

    @DatabaseField
    var amount: Int = 0,

    @DatabaseField(columnName = COLUMN_SUBSTITUTE)
    var allowSubstitute: Boolean? = null
) : Parcelable {

    /**
     * Foreign key to the owning cart row, marked so Gson neither writes nor reads it. An order
     * rebuilt from a parcel has this as null.
     */
    @DatabaseField(columnName = COLUMN_CART, foreign = true)
    @Expose(serialize = false, deserialize = false)
    var cart: Cart? = null

    /**
     * allowSubstitute is set to false, never null, when drug, details or sellingState is missing.
     */
    constructor(orderItem: Item) : this() {
        this.orderItem = orderItem.copy()

        val drug = orderItem.drug
        val sellingStateId = drug?.details?.sellingState?.id
        // a substitute is only allowed for selling state id 3
        this.allowSubstitute = sellingStateId == 3
    }

    constructor(offer: Offer) : this() {
        this.offer = offer.copy()
    }

    /**
     * Delegates to the item constructor first, so allowSubstitute follows the item's selling state
     * before the offer is attached.
     */
    constructor(offer: Offer, item: Item) : this(item) {
        this.offer = offer.copy()
    }

    companion object {
        const val TABLE_NAME = "orders"
        const val COLUMN_ID = BaseColumns._ID
        const val COLUMN_ITEM = "item_id"
        const val COLUMN_CART = "cart_id"
        const val COLUMN_OFFER = "offer_id"
        const val COLUMN_SORT_ORDER = "sort_order"
        const val COLUMN_AMOUNT = "amount"
        const val COLUMN_SUBSTITUTE = "substitute"

        @JvmField
        val CREATOR: Parcelable.Creator<Order> = Creator()

        /**
         * Placeholder with id -1, NULL_ITEM, no offer, amount 0 and sortOrder Int.MAX_VALUE.
         */
        @JvmStatic
        val EMPTY = Order(-1L, Item.NULL_ITEM)

        /**
         * Sorts ascending by sortOrder, so orders left at the default Int.MAX_VALUE come last.
         */
        var COMPARATOR_SORT_ORDER: (Order, Order) -> Int =
            { first, second -> first.sortOrder.compareTo(second.sortOrder) }
    }

    class Creator : Parcelable.Creator<Order> {
        /**
         * Reads fields in exactly the order writeToParcel writes them, and each nullable value is
         * preceded by a flag int. For example, allowSubstitute false arrives as 1 then 0 and
         * decodes to false, while a lone 0 decodes to null.
         */
        override fun createFromParcel(`in`: Parcel): Order = Order(
            if (`in`.readInt() != 0) `in`.readLong() else null,
            if (`in`.readInt() != 0) `in`.readParcelable(Item::class.java.classLoader) else null,
            if (`in`.readInt() != 0) Offer.CREATOR.createFromParcel(`in`) else null,
            `in`.readInt(),
            `in`.readInt(),
            if (`in`.readInt() != 0) `in`.readInt() != 0 else null
        )

        override fun newArray(size: Int): Array<Order?> = arrayOfNulls(size)
    }

    /**
     * Adds without bounds checks, so a negative value lowers the amount and can push it below
     * zero.
     */
    fun incrementAmount(by: Int) {
        this.amount += by
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Changing the order or the flags here requires the same change in Creator.createFromParcel,
     * or every later field is misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        when (val id = this.id) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeLong(id)
            }
        }
        when (val orderItem = this.orderItem) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeParcelable(orderItem, 0)
            }
        }
        when (val offer = this.offer) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                offer.writeToParcel(parcel, 0)
            }
        }
        parcel.writeInt(this.sortOrder)
        parcel.writeInt(this.amount)
        when (val allowSubstitute = this.allowSubstitute) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(if (allowSubstitute) 1 else 0)
            }
        }
    }
}

/*
 * Models a medication reminder that ORMLite stores in the reminders table and that can be passed
 * between Android components as a Parcelable. The start and end dates are copied into every
 * non-null Interval in intervalList. The setters, which ORMLite also uses through useGetSet, and
 * the parcel reader all go through updateIntervalDates, so intervals that are loaded or
 * unparcelled carry the reminder's dates. Parcelling writes the fields in a fixed order, and the
 * nested Creator reads them back in that same order.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.GsonPersisterIntervalList

/**
 * At most one reminder row may point at a given item, because the item column is unique. Reading a
 * reminder also loads its item, following foreign references up to five levels deep.
 */
@Keep
@DatabaseTable(tableName = "reminders")
data class Reminder(

        @DatabaseField(columnName = COLUMN_ID,
                generatedId = true,
                allowGeneratedIdInsert = true)
        var id: Long? = null,

        @DatabaseField(columnName = COLUMN_START_DATE, useGetSet = true)
        internal var startDate: Long = 0L,

        @DatabaseField(columnName = COLUMN_END_DATE, useGetSet = true)
        internal var endDate: Long? = null,

        @DatabaseField(columnName = COLUMN_ENABLED)
        var isEnabled: Boolean = true,

        @DatabaseField(columnName = COLUMN_ITEM,
                foreign = true,
                foreignAutoRefresh = true,
                maxForeignAutoRefreshLevel = 5,
                unique = true)
        var item: Item? = null,

        @Deprecated("This field is useless and returns wrong name. Use TitleExtractor instead")
        @DatabaseField
        var drugDisplayName: String? = null
) : Parcelable {

        /**
         * Overwrites the dates of each interval object in place, so the list handed to
         * setIntervalList is changed too. Null entries are skipped, and an empty list makes this a
         * no-op.
         */
        private fun updateIntervalDates() {
                for (interval in intervalList.filterNotNull()) {
                        interval.startDate = startDate
                        interval.endDate = endDate
                }
        }

        /**
         * Declared in the class body, so it is left out of the data class equals, hashCode,
         * toString and copy, and a copy starts with an empty list. Stored in a column of this
         * table through GsonPersisterIntervalList.
         */
        @DatabaseField(persisterClass = GsonPersisterIntervalList::class)
        internal var intervalList: List<Interval?> = mutableListOf()

        // Public accessors (also used by ORMLite through useGetSet); the setters keep the interval dates in sync
        fun getStartDate(): Long = startDate

        fun setStartDate(startDate: Long) {
                this.startDate = startDate
                updateIntervalDates()
        }

        fun getEndDate(): Long? = endDate

        fun setEndDate(endDate: Long?) {
                this.endDate = endDate
                updateIntervalDates()
        }

        fun getIntervalList(): List<Interval?> = intervalList

        fun setIntervalList(intervalList: List<Interval?>) {
                this.intervalList = intervalList
                updateIntervalDates()
        }

        /**
         * Checking the size first keeps first() from throwing on an empty list. Two intervals, or
         * one interval of another Interval type, give false.
         */
        fun isFromToReminder() = intervalList.size == 1 && intervalList.first() is IntervalFromTo

        /**
         * Each nullable field is preceded by an int flag (1 = present, 0 = null); the intervals
         * come last. The write order must match createFromParcel exactly, or every later read
         * shifts.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if (id != null) {
                        parcel.writeInt(1)
                        parcel.writeLong(id!!)
                } else {
                        parcel.writeInt(0)
                }
                parcel.writeLong(startDate)
                if (endDate != null) {
                        parcel.writeInt(1)
                        parcel.writeLong(endDate!!)
                } else {
                        parcel.writeInt(0)
                }
                parcel.writeInt(if (isEnabled) 1 else 0)
                if (item != null) {
                        parcel.writeInt(1)
                        parcel.writeParcelable(item, 0)
                } else {
                        parcel.writeInt(0)
                }
                // writeString encodes null on its own, so this field needs no flag. writeList
                // stores each interval with its type, so every element must be a value Parcel can
                // write.
                parcel.writeString(drugDisplayName)
                parcel.writeList(intervalList)
        }

        override fun describeContents() = 0

        class Creator : Parcelable.Creator<Reminder> {
                override fun createFromParcel(parcel: Parcel): Reminder {
                        // Kotlin evaluates these arguments left to right, so the reads follow the
                        // write order: id, startDate, endDate, isEnabled, item, drugDisplayName.
                        return Reminder(
                                if (parcel.readInt() != 0) parcel.readLong() else null,
                                parcel.readLong(),
                                if (parcel.readInt() != 0) parcel.readLong() else null,
                                parcel.readInt() != 0,
                                if (parcel.readInt() != 0) parcel.readParcelable<Item>(Item::class.java.classLoader) else null,
                                parcel.readString()
                        ).apply {
                                // Intervals are read last and applied through setIntervalList so
                                // they take the reminder's dates. A null list becomes empty, and
                                // an element that is not an Interval fails the cast with a
                                // ClassCastException.
                                setIntervalList(parcel.readArrayList(Interval::class.java.classLoader).orEmpty().map { it as Interval? })
                        }
                }

                override fun newArray(size: Int): Array<Reminder?> {
                        return arrayOfNulls(size)
                }
        }

        companion object {
                /**
                 * A single shared instance with Long.MIN_VALUE as id and dates, disabled and
                 * without an item. Its properties are var, so a change to it is seen everywhere it
                 * is used.
                 */
                @JvmStatic
                val NONE = Reminder(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, false, null, "")
                const val COLUMN_ID = "_id"
                const val COLUMN_START_DATE = "start_date"
                const val COLUMN_END_DATE = "end_date"
                const val COLUMN_ENABLED = "flg_enabled"
                const val COLUMN_ITEM = "item_id"

                @JvmField
                val CREATOR: Parcelable.Creator<Reminder> = Creator()
        }
}

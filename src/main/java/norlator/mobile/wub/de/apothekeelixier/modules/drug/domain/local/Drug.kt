package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import kotlinx.android.parcel.Parcelize

/**
 * A product identified by its PZN; its details are stored in their own table and loaded separately.
 */
@DatabaseTable(tableName = Drug.TABLE_NAME)
@Parcelize
data class Drug(@DatabaseField(id = true, columnName = COLUMN_PZN)
                var pzn: String? = null,

                @DatabaseField
                var name: String = "",

                @DatabaseField
                var packageSize: String? = null,

                @DatabaseField
                var packageUnit: String? = null,

                @DatabaseField
                var vendorName: String? = null,

                @DatabaseField
                var orderable: Boolean = true,

                var details: DrugDetails = DrugDetails(pzn)) : Parcelable {

    fun isOrderable(): Boolean = orderable

    companion object {
        const val TABLE_NAME = "drugs"
        const val COLUMN_PZN = "pzn"

        /**
         * The stand-in for a PZN the server no longer knows: it keeps the PZN and nothing else.
         */
        fun notFound(pzn: String): Drug = Drug(pzn)
    }
}

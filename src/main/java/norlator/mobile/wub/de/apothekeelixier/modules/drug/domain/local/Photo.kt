package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import kotlinx.android.parcel.Parcelize
import java.util.Date

/**
 * A picture of a package or a prescription that the user took or picked, kept as a file on the device.
 */
@DatabaseTable(tableName = Photo.TABLE_NAME)
@Parcelize
data class Photo(@DatabaseField
                 var date: Date? = null,

                 @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
                 var _id: Long? = null,

                 @DatabaseField
                 var fullPath: String? = null,

                 @DatabaseField
                 var photoType: PhotoType = PhotoType.PACKAGE) : Parcelable {

    enum class PhotoType {
        PACKAGE,
        PRESCRIPTION
    }

    companion object {
        const val TABLE_NAME = "photos"
    }
}

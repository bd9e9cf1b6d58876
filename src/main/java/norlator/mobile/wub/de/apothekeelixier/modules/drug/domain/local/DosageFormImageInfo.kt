package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Pictures and measures of one dosage form, shown above its leaflet.
 */
@Parcelize
data class DosageFormImageInfo(val heading: String? = null,
                               val images: List<DosageImage>? = null,
                               val dimension: DrugDimensions? = null) : Parcelable {
    companion object {
        val NO_INFO = DosageFormImageInfo()
    }
}

package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One picture of a dosage form.
 */
@Parcelize
data class DosageImage(val url: String? = null) : Parcelable {
    val hasImageInfo: Boolean
        get() = !url.isNullOrBlank()
}

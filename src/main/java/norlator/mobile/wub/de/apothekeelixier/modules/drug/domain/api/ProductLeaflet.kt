package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One leaflet of a product: a heading and its HTML sections.
 */
@Parcelize
data class ProductLeaflet(val heading: String? = null, val sections: List<Section> = emptyList()) : Parcelable {

    @Parcelize
    data class Section(val heading: String? = null, val content: String? = null) : Parcelable
}

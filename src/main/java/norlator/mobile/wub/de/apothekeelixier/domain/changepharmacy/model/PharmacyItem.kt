package norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch

/** A pharmacy of the change-pharmacy search: a row of the result list and a marker on the map. */
sealed class PharmacyItem : ClusterItem {

    abstract val pharmacy: PharmacySearch

    override fun getPosition(): LatLng = LatLng(pharmacy.latitude, pharmacy.longitude)

    override fun getTitle(): String = pharmacy.name

    override fun getSnippet(): String? = null
}

/** A found pharmacy as the search returned it. */
data class PharmacySearchEntry(override val pharmacy: PharmacySearch) : PharmacyItem() {

    val search: PharmacySearch get() = pharmacy

    val pharmacySearch: PharmacySearch get() = pharmacy
}

/** A found pharmacy whose details are being loaded. */
data class LoadingItem(override val pharmacy: PharmacySearch) : PharmacyItem()

/** A found pharmacy with its loaded details. */
data class PharmacyDetailsItem(override val pharmacy: PharmacySearch, val details: PharmacyDetails) : PharmacyItem()

package norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch

/** A pharmacy shown as a list row or as a clustered marker on a map. */
abstract class PharmacyItem : ClusterItem {

    override fun getSnippet(): String? = null
}

/** A pharmacy of the change-pharmacy search, placed at its coordinates. */
abstract class PharmacySearchItem : PharmacyItem() {

    abstract val pharmacy: PharmacySearch

    override fun getPosition(): LatLng = LatLng(pharmacy.latitude, pharmacy.longitude)

    override fun getTitle(): String = pharmacy.name
}

/** A found pharmacy as the search returned it. */
data class PharmacySearchEntry(override val pharmacy: PharmacySearch) : PharmacySearchItem()

/** A found pharmacy whose details are being loaded. */
data class LoadingItem(override val pharmacy: PharmacySearch) : PharmacySearchItem()

/** A found pharmacy with its loaded details. */
data class PharmacyDetailsItem(override val pharmacy: PharmacySearch, val details: PharmacyDetails) : PharmacySearchItem()

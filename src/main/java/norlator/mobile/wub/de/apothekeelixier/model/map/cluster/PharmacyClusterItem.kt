package norlator.mobile.wub.de.apothekeelixier.model.map.cluster

import com.google.android.gms.maps.model.LatLng
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy

/** An emergency pharmacy as a marker on the map; without a known position it sits at 0,0 like the map camera. */
data class PharmacyClusterItem(val pharmacy: EmergencyPharmacy) : PharmacyItem() {

    override fun getPosition(): LatLng =
        LatLng(pharmacy.location.geoLocation?.latitude ?: 0.0, pharmacy.location.geoLocation?.longitude ?: 0.0)

    override fun getTitle(): String = pharmacy.name
}

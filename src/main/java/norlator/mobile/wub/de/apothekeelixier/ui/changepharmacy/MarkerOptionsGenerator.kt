/*
 * Builds MarkerOptions for one pharmacy: at its coordinates, titled with its name, with the icon
 * and anchor from MarkerIconFactory.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch

/** The marker of one pharmacy on a map: its position, name and icon. */
class MarkerOptionsGenerator internal constructor(private val markerIconFactory: MarkerIconFactory) {

    /**
     * Wrapped in a PharmacySearchEntry, the pharmacy gets the icon of a plain search entry.
     */
    fun generate(pharmacy: PharmacySearch): MarkerOptions =
        MarkerOptions()
            .position(LatLng(pharmacy.latitude, pharmacy.longitude))
            .title(pharmacy.name)
            .icon(markerIconFactory.createPharmacyIcon(PharmacySearchEntry(pharmacy)))
            .anchor(markerIconFactory.getIconAnchorU(), markerIconFactory.getIconAnchorV())
}

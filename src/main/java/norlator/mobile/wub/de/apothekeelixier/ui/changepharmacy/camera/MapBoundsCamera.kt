/*
 * Turns a LatLngBounds into a camera update that fits those bounds on the map, leaving a margin
 * read once from the change_pharmacy_map_padding dimension.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.camera

import android.content.Context
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MapBoundsCamera(private val context: Context) {
    private val boundsPadding = context.resources.getDimensionPixelSize(R.dimen.change_pharmacy_map_padding)

    /**
     * The padding is in pixels and applies on every side of the bounds.
     */
    fun newCameraUpdate(latLngBounds: LatLngBounds): CameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, boundsPadding)
}

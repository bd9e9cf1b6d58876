package norlator.mobile.wub.de.apothekeelixier.ui.map

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import javax.inject.Inject

/** The camera over the whole of Germany, for a map without results. */
class GermanyCameraUpdate @Inject constructor() {

    fun create(): CameraUpdate = CameraUpdateFactory.newLatLngZoom(GERMANY_CENTER, GERMANY_ZOOM)

    companion object {
        private val GERMANY_CENTER = LatLng(51.1657, 10.4515)
        private const val GERMANY_ZOOM = 5.5f
    }
}

/*
 * Collects click and camera handlers through the on… setters, then build wires them into a new
 * ClusterManager for one GoogleMap, with ClusterRenderer icons from MarkerIconFactory. The setters
 * must be called before build: build copies the handlers, so later changes do not reach a manager
 * already built. Unset handlers do nothing, and those that return a result return false.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ClusterRenderer

/** Builds the cluster manager of a pharmacy map: marker icons from [MarkerIconFactory] and the given handlers. */
class ClusterManagerBuilder internal constructor(
    private val context: Context,
    private val markerIconFactory: MarkerIconFactory
) {

    /**
     * A false result leaves the click unhandled.
     */
    private var clusterClick: (Cluster<PharmacyItem>) -> Boolean = { false }
    private var clusterItemClick: (PharmacyItem) -> Boolean = { false }
    private var itemClick: (PharmacyItem) -> Unit = {}
    private var infoWindowClick: (PharmacyItem) -> Unit = {}
    private var cameraIdle: () -> Unit = {}

    fun onClusterClick(listener: (Cluster<PharmacyItem>) -> Boolean) {
        clusterClick = listener
    }

    fun onClusterItemClick(listener: (PharmacyItem) -> Boolean) {
        clusterItemClick = listener
    }

    fun onItemClick(listener: (PharmacyItem) -> Unit) {
        itemClick = listener
    }

    fun onInfoWindowClick(listener: (PharmacyItem) -> Unit) {
        infoWindowClick = listener
    }

    fun onCameraIdle(listener: () -> Unit) {
        cameraIdle = listener
    }

    fun build(googleMap: GoogleMap): ClusterManager<PharmacyItem> {
        val clusterManager = ClusterManager<PharmacyItem>(context, googleMap)
        clusterManager.renderer = ClusterRenderer(
            context,
            googleMap,
            clusterManager,
            { options, item ->
                options.icon(markerIconFactory.createPharmacyIcon(item))
                    .anchor(markerIconFactory.getIconAnchorU(), markerIconFactory.getIconAnchorV())
            },
            { options, text -> options.icon(markerIconFactory.createClusterIcon(text)) },
            MIN_CLUSTER_SIZE
        )
        val onClusterClick = clusterClick
        val onClusterItemClick = clusterItemClick
        val onItemClick = itemClick
        val onInfoWindowClick = infoWindowClick
        val onCameraIdle = cameraIdle
        clusterManager.setOnClusterClickListener { onClusterClick(it) }
        clusterManager.setOnClusterItemClickListener {
            // itemClick runs first on every marker tap, then the result of clusterItemClick
            // decides whether the tap is consumed.
            onItemClick(it)
            onClusterItemClick(it)
        }
        clusterManager.setOnClusterItemInfoWindowClickListener { onInfoWindowClick(it) }
        // The map holds one camera idle listener, so the cluster manager must be called from here
        // to re-cluster after a zoom or pan; the given handler runs after it.
        googleMap.setOnCameraIdleListener {
            clusterManager.onCameraIdle()
            onCameraIdle()
        }
        // Marker and info window events go to the cluster manager, which passes them on to the
        // listeners set above.
        googleMap.setOnMarkerClickListener(clusterManager)
        googleMap.setOnInfoWindowClickListener(clusterManager)
        return clusterManager
    }

    companion object {
        /** Groups of this size cluster at any zoom. */
        private const val MIN_CLUSTER_SIZE = 10
    }
}

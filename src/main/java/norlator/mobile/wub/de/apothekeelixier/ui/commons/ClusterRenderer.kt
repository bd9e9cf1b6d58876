/*
 * Customises marker clustering on a GoogleMap. Single items and clusters are styled through the
 * two callbacks passed in, and each cluster is labelled with its size followed by "+". Whether a
 * group is drawn as a cluster depends on its size and on the current zoom.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.content.Context
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ClusterRenderer<T : ClusterItem>(
        private val context: Context,
        private val googleMap: GoogleMap,
        clusterManager: ClusterManager<T>,
        private val setupMarker: (MarkerOptions, T) -> Unit,
        private val setupCluster: (MarkerOptions, String) -> Unit,
        private val minClusterSize: Int
) : com.google.maps.android.clustering.view.DefaultClusterRenderer<T>(context, googleMap, clusterManager) {

    /**
     * Holds the last zoom level read on the main thread. It starts at 2, which is below the
     * zoomed-in threshold of 12, and other threads reuse this value instead of reading the camera.
     */
    private var cachedZoom = 2

    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        setupMarker(markerOptions, item)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        setupCluster(markerOptions, cluster.size.toString() + "+")
    }

    override fun onClusterRendered(cluster: Cluster<T>, marker: Marker) {
        super.onClusterRendered(cluster, marker)
        // Stores the item count on the marker so it can be read back from the Marker alone.
        marker.tag = cluster.size
    }

    override fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean {
        val zoomedIn = isZoomedIn()
        AppLog.d(null, "shouldRenderAsCluster ${cluster.size} $zoomedIn")

        // Groups of one or two items are never clustered. Larger groups cluster when they reach
        // minClusterSize or when the map is zoomed out. Example with minClusterSize 10: five items
        // cluster at zoom 10 but show as separate markers at zoom 14.
        return cluster.size > 2 && (cluster.size >= minClusterSize || !zoomedIn)
    }

    /**
     * Every cluster gets the same colour, whatever its index.
     */
    override fun getColor(i: Int) = ContextCompat.getColor(context, R.color.wub_red)

    private fun currentZoom(): Int {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cachedZoom = googleMap.cameraPosition.zoom.toInt()
        }

        return cachedZoom
    }

    private fun isZoomedIn() = currentZoom() >= 12
}

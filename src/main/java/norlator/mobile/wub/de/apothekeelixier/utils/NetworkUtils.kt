/*
 * Asks the ConnectivityManager whether there is an active network and whether it is connected.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import android.net.ConnectivityManager
import javax.inject.Inject

/** Whether the device is online now. */
class NetworkUtils @Inject constructor(private val context: Context) {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service or no active network gives false, because null is not equal to true.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}

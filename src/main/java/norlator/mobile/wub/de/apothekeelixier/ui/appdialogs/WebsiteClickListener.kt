/*
 * Opens the pharmacy homepage in a browser, adding an https scheme to an address given without
 * one.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs

import android.content.Intent
import android.net.Uri
import android.view.View

/** Opens the pharmacy's homepage in the browser. */
class WebsiteClickListener(private val url: String) : View.OnClickListener {

    override fun onClick(view: View) {
        val address = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
        // Skips the click instead of throwing when no app can open the address.
        if (intent.resolveActivity(view.context.packageManager) != null) {
            view.context.startActivity(intent)
        }
    }
}

/*
 * Opens a URL in any app that handles a browsable VIEW intent, and shows a toast if no such app is
 * installed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class UrlOpener(private val context: Context, private val url: String) {

    fun openUrl() {
        try {
            context.startActivity(buildIntent())
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_browsers_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildIntent() = Intent(Intent.ACTION_VIEW, parseUrl())
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addCategory(Intent.CATEGORY_DEFAULT)

    private fun parseUrl(): Uri {
        var uri = Uri.parse(url)

        if (uri.scheme == null) {
            uri = Uri.parse("https://$url")
        }

        return uri
    }
}

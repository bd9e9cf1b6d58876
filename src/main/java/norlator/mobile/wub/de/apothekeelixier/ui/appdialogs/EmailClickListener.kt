/*
 * Opens the user's mail app with the pharmacy address filled in, doing nothing when no app handles
 * it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs

import android.content.Intent
import android.net.Uri
import android.view.View

/** Opens an e-mail to the pharmacy. */
class EmailClickListener(private val email: String) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        // Without this check startActivity would throw when no app handles mailto links; the click
        // then does nothing.
        if (intent.resolveActivity(view.context.packageManager) != null) {
            view.context.startActivity(intent)
        }
    }
}

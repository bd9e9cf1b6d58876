package norlator.mobile.wub.de.apothekeelixier.commons

import android.widget.Toast
import androidx.fragment.app.Fragment

/** Shows [message] briefly as a toast; nothing once the fragment has left its activity. */
fun Fragment.showMessage(message: String) {
    val context = context ?: return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

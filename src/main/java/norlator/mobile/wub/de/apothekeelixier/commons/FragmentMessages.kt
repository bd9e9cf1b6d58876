package norlator.mobile.wub.de.apothekeelixier.commons

import android.graphics.Point
import android.view.Display
import android.widget.Toast
import androidx.fragment.app.Fragment

/** Shows [message] briefly as a toast; nothing once the fragment has left its activity. */
fun Fragment.showMessage(message: String) {
    val context = context ?: return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** The size of the display in pixels. */
@Suppress("DEPRECATION")
fun Display.screenSize(): Point = Point().also { getSize(it) }

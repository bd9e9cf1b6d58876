package norlator.mobile.wub.de.apothekeelixier.commons

import android.graphics.Point
import android.view.Display

/** The display's size in pixels. */
fun Display.screenSize(): Point = Point().also { getSize(it) }

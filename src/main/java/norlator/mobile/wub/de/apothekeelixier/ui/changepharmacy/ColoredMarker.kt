package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.graphics.drawable.Drawable

/** A marker bubble filled with the given colour instead of white. */
internal class ColoredMarker(shadow: Drawable, mask: Drawable, color: Int) : BaseMarker(shadow, mask, color)

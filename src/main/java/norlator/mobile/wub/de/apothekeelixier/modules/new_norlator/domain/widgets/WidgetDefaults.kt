package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

import android.graphics.Rect

/** Defaults of page widgets. */
object WidgetDefaults {

    /** The empty area: the gallery's own pictures take the taps. */
    fun defaultClickArea(): Rect = Rect()
}

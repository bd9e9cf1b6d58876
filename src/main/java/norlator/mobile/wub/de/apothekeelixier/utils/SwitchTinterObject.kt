package norlator.mobile.wub.de.apothekeelixier.utils

import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat

/** Java-style access to [tintSwitch]. */
object SwitchTinter {
    @JvmStatic
    fun tintSwitch(switch: SwitchCompat, @ColorInt color: Int) = switch.tintSwitch(color)
}

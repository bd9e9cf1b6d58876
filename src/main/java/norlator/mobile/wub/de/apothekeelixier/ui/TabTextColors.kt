package norlator.mobile.wub.de.apothekeelixier.ui

import androidx.core.graphics.ColorUtils

/** Text colours of tab layouts: an unselected tab shows the selected tab's colour, dimmed. */
object TabTextColors {

    /** The colour with 60 % of its alpha. */
    fun unselectedColorFor(color: Int): Int =
        ColorUtils.setAlphaComponent(color, (android.graphics.Color.alpha(color) * 0.6f).toInt())
}

package norlator.mobile.wub.de.apothekeelixier.utils

import android.app.Activity
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import kotlin.math.roundToInt

/**
 * Places home-screen and magazine widgets: their frames are given in design units of a screen
 * [PHONE_DESIGN_WIDTH] (phones) or [TABLET_DESIGN_WIDTH] (tablets) units wide, and are scaled to
 * the measured home-screen size stored by [storeDimensions].
 */
object DimensionUtils {

    private const val PHONE_DESIGN_WIDTH = 320f
    private const val TABLET_DESIGN_WIDTH = 768f

    private var screenWidth = 0
    private var screenHeight = 0
    private var scale = 1f

    /** Keeps the measured size of the home screen and the scale of design units to its pixels. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun storeDimensions(activity: Activity?, deviceType: DeviceType, width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
        scale = width / if (deviceType.isTablet()) TABLET_DESIGN_WIDTH else PHONE_DESIGN_WIDTH
    }

    @JvmStatic
    fun scaleFactor(): Float = scale

    @JvmStatic
    fun scaledX(left: Int): Float = left * scale

    @JvmStatic
    fun scaledY(top: Int): Float = top * scale

    @JvmStatic
    fun xPosition(left: Int): Int = scaledX(left).roundToInt()

    @JvmStatic
    fun yPosition(top: Int): Int = scaledY(top).roundToInt()

    /** X of a widget [widthPx] wide at the screen side its anchor names (LEFT, RIGHT, else centred). */
    @JvmStatic
    fun anchoredX(anchorType: Enum<*>, widthPx: Int): Float = when {
        "LEFT" in anchorType.name -> 0f
        "RIGHT" in anchorType.name -> (screenWidth - widthPx).toFloat()
        else -> (screenWidth - widthPx) / 2f
    }

    /** Y of a widget [heightPx] high at the screen side its anchor names (TOP, BOTTOM, else centred). */
    @JvmStatic
    fun anchoredY(anchorType: Enum<*>, heightPx: Int): Float = when {
        "TOP" in anchorType.name -> 0f
        "BOTTOM" in anchorType.name -> (screenHeight - heightPx).toFloat()
        else -> (screenHeight - heightPx) / 2f
    }

    @JvmStatic
    fun anchorToY(anchorType: Enum<*>, heightPx: Int): Int = anchoredY(anchorType, heightPx).roundToInt()
}

package norlator.mobile.wub.de.apothekeelixier.utils

import javax.inject.Inject
import kotlin.math.roundToInt

/** The camera preview size requested for a screen area: its aspect, at most [MAX_EDGE] pixels on the long side. */
class CameraConfigUtil @Inject constructor() {

    class CameraSizes(val width: Int, val height: Int)

    fun calculateSizes(maxWidth: Float, maxHeight: Float): CameraSizes {
        val longSide = maxOf(maxWidth, maxHeight)
        val scale = if (longSide > MAX_EDGE) MAX_EDGE / longSide else 1f
        return CameraSizes((maxWidth * scale).roundToInt(), (maxHeight * scale).roundToInt())
    }

    private companion object {
        const val MAX_EDGE = 1920f
    }
}

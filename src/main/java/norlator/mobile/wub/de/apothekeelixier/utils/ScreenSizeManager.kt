package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import javax.inject.Inject

/** Whether the screen is a tablet's (at least 600 dp on its short side). */
class ScreenSizeManager @Inject constructor(private val context: Context) {

    val isTablet: Boolean
        get() = context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    private companion object {
        const val TABLET_MIN_WIDTH_DP = 600
    }
}

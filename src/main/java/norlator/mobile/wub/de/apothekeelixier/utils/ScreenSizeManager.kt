package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import javax.inject.Inject

/** Whether the screen is a tablet's (at least 600 dp on its short side); read as property or call. */
class ScreenSizeManager @Inject constructor(private val context: Context) {

    @get:JvmName("getIsTablet")
    val isTablet: Boolean
        get() = context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    fun isTablet(): Boolean = isTablet

    private companion object {
        const val TABLET_MIN_WIDTH_DP = 600
    }
}

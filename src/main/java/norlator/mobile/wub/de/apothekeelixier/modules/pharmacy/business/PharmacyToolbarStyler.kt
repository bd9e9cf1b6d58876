/*
 * Derives the toolbar, status bar, icon and text colors for the pharmacy screens from one primary
 * color. That color is resolved once, on first use: in the generic app from the matched
 * cooperation's color, otherwise from the home screen's pharmacy color string, with a
 * night-dependent brand accent as fallback. Its luminance decides whether it counts as light
 * (isWide). Together with night mode, device type and the tablet colorize policy, that decides
 * between fixed resource colors and the primary color. Night mode is read on every call, but the
 * lazy values stay cached for the instance's lifetime.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import android.content.res.Configuration
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CooperationInfo
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CooperationManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreen
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PharmacyToolbarStyler(
    val pharmacyManager: PharmacyManager,
    private val styleProvider: StyleProvider,
    private val activity: AppCompatActivity,
    deviceType: DeviceType,
    private val cooperationManager: CooperationManager,
    private val shouldColorizeToolbarOnTablet: ToolbarColorPolicy
) {

    @get:JvmName("primaryColorValue") private val primaryColor by lazy { resolveToolbarColor() }
    /**
     * A failing home screen query is logged and cached as null, so it is not retried and the
     * toolbar color falls back to the brand accent.
     */
    @get:JvmName("homeScreenValue") private val homeScreen by lazy { safeQuery { styleProvider.getHomeScreen() } }
    @get:JvmName("luminanceValue") private val luminance by lazy { getLuminance(getPrimaryColor()) }
    @get:JvmName("cooperationKeyValue") private val cooperationKey by lazy { pharmacyManager.cachedPharmacy?.cooperation?.cooperationReferenceKey }
    /**
     * True for a light primary color, above 700 of 1000: white gives 1000 and is wide, pure red
     * gives 299 and is not.
     */
    private val isWideScreen by lazy { getLuminance() > 700 }
    private val wubRed = ContextCompat.getColor(activity, R.color.wub_red)
    private val wubCyan = ContextCompat.getColor(activity, R.color.wub_cyan)
    private val isTabletDevice = deviceType == DeviceType.TABLET
    private val isBrandingDisabled = !AppConfig.Companion.isGenericApp()
    /**
     * Needs isBrandingDisabled initialized on the line above; the && skips the cooperation lookup
     * outside the generic app.
     */
    private val hasCooperationColor = !isBrandingDisabled && hasCooperation()
    private val textOnDark = ContextCompat.getColor(activity, R.color.white87)
    private val textOnLight = ContextCompat.getColor(activity, R.color.black87)

    /**
     * Masks uiMode to its night bits and reads the current configuration on each access.
     */
    private val AppCompatActivity.isNightMode: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    fun hasCooperation() = resolveCooperation() != null
    fun getPrimaryColor() = primaryColor
    /**
     * On phones this always ends in resolveTextColor, because resolveDefaultColor checks isTablet
     * again.
     */
    fun resolveToolbarTheme() = if (isTablet()) resolveThemeColor() else resolveDefaultColor()
    fun resolveDefaultColor() = if (isTablet()) resolveTabletTextColor() else resolveTextColor()

    fun resolveOnBrandColor() = if (activity.isNightMode) textOnLight else textOnDark

    private fun resolveToolbarColor(): Int {
        return when {
            // cooperation colors come without an alpha channel, so force them opaque
            hasCooperationColor -> resolveCooperation()
                ?.getColor()
                ?.let { it.toInt() or 0xFF000000.toInt() }
            // The home screen color applies only when branding is disabled. A string that cannot
            // be parsed falls back to the brand accent.
            else -> getHomeScreen()?.pharmacyColorString?.takeIf { isBrandingDisabled }?.let { runCatching { parseRgbColor(it) }.getOrNull() }
        } ?: resolveBrandAccent()
    }

    fun resolveThemeColor() = if (activity.isNightMode) resolveStatusBarColor() else resolveNavColor()

    /**
     * Light text in night mode or on a dark primary color; dark text only by day on a light
     * primary color.
     */
    private fun resolveTextColor() = if (activity.isNightMode || !isWide()) textOnDark else textOnLight

    private fun resolveTabletTextColor() = when {
        activity.isNightMode -> textOnDark
        // Follows resolveBackgroundColor, where the same policy puts the primary color behind this
        // text.
        shouldColorizeToolbarOnTablet(activity) -> resolveTextColor()
        else -> textOnLight
    }

    /**
     * Looks up the cooperation by the cached pharmacy's customer number, then by its
     * cooperation key, and finally by the default customer number.
     */
    private fun resolveCooperation(): CooperationInfo? {
        // Each step runs only when the one before gave null, from a missing value or a failed
        // lookup; the last uses the same fixed customer number as PharmacySetup.getDefault outside
        // the generic app.
        return (pharmacyManager.cachedPharmacy?.customerNumber
            ?.let { cooperationManager.findCooperation(it) }
            ?: getCooperationKey()?.let { cooperationManager.findCooperation(it) })
            ?: cooperationManager.findCooperation("1358845")
    }

    /**
     * Day branch of resolveThemeColor: wubRed only for a light primary color in the generic app,
     * otherwise the primary color.
     */
    private fun resolveNavColor() = if (isWide() && !isBrandingDisabled) wubRed else getPrimaryColor()

    /**
     * Night branch: a light primary color is kept, a dark one is replaced by wubCyan.
     */
    private fun resolveStatusBarColor() = if (isWide()) getPrimaryColor() else wubCyan

    fun resolveStatusBarTint() = if (isTabletDevice) resolveBackgroundColor() else if (activity.isNightMode) ContextCompat.getColor(activity, R.color.background) else getPrimaryColor()

    /**
     * By day a light primary color gives way to the brand accent, which by day is wubRed.
     */
    fun resolveIconColor() = if (activity.isNightMode) wubCyan else if (isWide()) resolveBrandAccent() else getPrimaryColor()

    private fun resolveBrandAccent() = if (activity.isNightMode) wubCyan else wubRed

    private fun resolveBackgroundColor() = when {
        activity.isNightMode -> ContextCompat.getColor(activity, R.color.background)
        shouldColorizeToolbarOnTablet(activity) -> getPrimaryColor()
        else -> textOnDark
    }

    private fun getHomeScreen(): HomeScreen? = homeScreen
    private fun getCooperationKey(): String? = cooperationKey
    private fun isWide(): Boolean = isWideScreen
    fun isTablet(): Boolean = isTabletDevice
    private fun getLuminance(): Int = luminance

    /**
     * Uses the first three numbers as red, green and blue: "rgb(255, 128, 0)" gives 255, 128, 0,
     * and a fourth number is ignored. Fewer than three numbers throw on destructuring, and "12.5"
     * throws in toInt. The runCatching in resolveToolbarColor turns both into the brand accent.
     */
    private fun parseRgbColor(colorString: String): Int {
        val (red, green, blue) = NUMBER_REGEX.findAll(colorString)
            .map { it.value }
            .toList()
        return Color.rgb(red.toInt(), green.toInt(), blue.toInt())
    }

    private fun <R : Any?> safeQuery(query:() -> R?): R? = try {
        query()
    } catch (e: Exception) {
        AppLog.e(this, "Exception while getting homescreen", e)
        null
    }

    companion object {
        private val NUMBER_REGEX = "\\d+\\.?\\d*".toRegex()

        /**
         * Perceived brightness of an RGB color, scaled to 0..1000.
         */
        fun getLuminance(color: Int): Int {
            // Alpha bits are dropped. The weights sum to 1000, so pure green 0xFF00FF00 yields
            // 587*255/255 = 587.
            val red = (color ushr 16) and 0xFF
            val green = (color ushr 8) and 0xFF
            val blue = color and 0xFF
            return (((red * 299) + (green * 587) + (blue * 114)) / 255)
        }
    }

}

/*
 * Tints a SwitchCompat's thumb and track with state lists derived from one accent colour.
 * tintSwitch mutates each drawable that is present, applies a ColorStateList that matches the
 * disabled, checked and default states in that order, and then clears the background.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import mobile.wub.de.SertuernerApothekeEverswinkel.R

private fun thumbColorStates(context: Context, @ColorInt color: Int): ColorStateList {
    val colorOff = ContextCompat.getColor(context, R.color.widget_deactivated)
    val colorSwitchOfToggle = ContextCompat.getColor(context, R.color.widget_secondary)
    // The first matching state set wins, so disabled overrides checked, and the empty set catches
    // an enabled, unchecked switch.
    return ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(colorSwitchOfToggle, color, colorOff)
    )
}
private fun trackColorStates(context: Context, @ColorInt color: Int): ColorStateList {
    val colorSwitchOfToggle = ContextCompat.getColor(context, R.color.widget_secondary)

    val  trackLightAfaConfigEnabled =dimColor(colorSwitchOfToggle)
    val  trackDarkAfaEnabled = dimColor(color)
    // The disabled and unchecked tracks share the dimmed secondary colour; only the checked track
    // uses the dimmed accent.
    return ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(trackLightAfaConfigEnabled, trackDarkAfaEnabled,trackLightAfaConfigEnabled)
    )
}

@ColorInt
private fun dimColor(color: Int): Int {
    // An alpha of 76 out of 255 is about 30% opacity, so 0xFF2196F3 becomes 0x4C2196F3, with RGB
    // unchanged.
    return Color.argb(76, Color.red(color), Color.green(color), Color.blue(color))
}

fun SwitchCompat.tintSwitch(@ColorInt color: Int, context: Context = this.context) {
    tintThumb(this, color, context)
    tintTrack(this, color, context)
    // Dropping the background leaves only the tinted thumb and track visible.
    background = null
}

private fun tintThumb(switch: SwitchCompat, @ColorInt color: Int, context: Context) {
    // mutate keeps the tint from spreading to other switches that share the drawable's state. If
    // there is no thumb drawable, the switch is left untouched.
    switch.thumbDrawable?.mutate()?.let {
        val thumbColors = thumbColorStates(context, color)
        DrawableCompat.setTintList(it, thumbColors)
        switch.thumbDrawable = it
    }
}




private fun tintTrack(switch: SwitchCompat, @ColorInt color: Int, context: Context) {
    switch.trackDrawable?.mutate()?.let {
        val trackColors = trackColorStates(context, color)
        DrawableCompat.setTintList(it, trackColors)
        switch.trackDrawable = it
    }
}

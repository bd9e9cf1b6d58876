/*
 * Applies one set of brand colours to many kinds of views: toolbars, tabs, menus, buttons, check
 * boxes, switches, dialogs, fast scrollers and others. The constructor reads seven values from a
 * PharmacyToolbarStyler once and prebuilds shared ColorStateLists. Each public method then writes
 * those values into the views it is given, and most of them skip nulls. tintToolbars also colours
 * the status bar through applyStatusBarColor. styleCollapsingToolbars calls tintToolbars and
 * tintMenus on its inner toolbar, and dialogs are styled later by a DialogShowListener that holds
 * this instance.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.MenuItemCompat
import androidx.core.view.TintableBackgroundView
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TintableCompoundButton

import com.google.android.material.tabs.TabLayout
import com.poovam.pinedittextfield.PinField
import com.rd.PageIndicatorView
import com.reddit.indicatorfastscroll.FastScrollerThumbView
import com.reddit.indicatorfastscroll.FastScrollerView

import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyToolbarStyler
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.customview.CircleClippingLayout
import norlator.mobile.wub.de.apothekeelixier.ui.customview.WubCollapsingToolbar
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.SelectorBarDrawable
import norlator.mobile.wub.de.apothekeelixier.utils.tintSwitch

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ThemeColorApplier(
    themeManager: PharmacyToolbarStyler,
    activity: AppCompatActivity,
) {
    /**
     * All seven values are read here once and kept in vals, so this instance uses them for its
     * whole life.
     */
    private val primaryColor = themeManager.resolveThemeColor()
    private val onPrimaryColor = themeManager.resolveDefaultColor()
    private val primaryDarkColor = themeManager.resolveStatusBarTint()
    private val secondaryColor = themeManager.resolveIconColor()
    private val tabIndicatorColor = themeManager.resolveOnBrandColor()
    private val accentColor = themeManager.resolveToolbarTheme()
    private val isDarkTheme = themeManager.isTablet()

    init {
        // Selection colour list that is built but not kept
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(secondaryColor, ContextCompat.getColor(activity, R.color.text_primary)),
        )
    }

    /**
     * A ColorStateList takes the first state set that matches, so the empty catch-all set must
     * come last. Enabled views get primaryColor and every other state gets transparent.
     */
    private val tintColorList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(primaryColor, Color.TRANSPARENT),
    )
    /**
     * Shared by lightButtonTextColors and applyLightButtonStyle, which index it directly: index 0
     * is pressed and index 1 is the catch-all, so the order must not change.
     */
    private val stateColors =
        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
    /**
     * 0x50 is 80 of 255, so the pressed text is primaryColor at about 31% opacity. For example
     * 0xFF1E88E5 becomes 0x501E88E5.
     */
    private val lightButtonTextColors = ColorStateList(
        stateColors,
        intArrayOf(ColorUtils.setAlphaComponent(primaryColor, 0x50), primaryColor),
    )

    /**
     * Unchecked buttons get a fully transparent tint. Under the SRC_ATOP mode set in
     * tintCheckBoxes, that leaves the drawable's own colours as they are.
     */
    private val checkBoxTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(primaryColor, Color.TRANSPARENT),
    )

    /**
     * The single empty state set matches every state, so menu icons always get onPrimaryColor.
     */
    private val menuTintList =
        ColorStateList(arrayOf(intArrayOf()), intArrayOf(onPrimaryColor))

    fun getPrimaryColor() = primaryColor
    fun getOnPrimaryColor() = onPrimaryColor
    fun getPrimaryDarkColor() = primaryDarkColor
    fun getMenuTintList() = menuTintList

    fun applySelectorBackground(vararg items: View?) {
        // Runs only when the flag from themeManager.isTablet() is true. Otherwise the views are
        // left untouched.
        if (isDarkTheme) {
            items.filterNotNull().forEach { drawable ->
                val color = ColorDrawable(primaryColor)
                val surface = ColorDrawable(ContextCompat.getColor(drawable.context, R.color.surface))
                // Primary colour shows only as a thin strip at the right edge of the selected item
                val layers = LayerDrawable(arrayOf<Drawable>(color, surface)).apply {
                    // Layer 1 is the surface. Insetting its right side by 2dp lets the primary
                    // layer underneath show through.
                    setLayerInset(
                        1,
                        0,
                        0,
                        ViewUtils.dpToPx(drawable.context, 2),
                        0,
                    )
                }
                // The selected state is added before the empty catch-all, because the catch-all
                // would otherwise match first and hide the strip.
                val top = StateListDrawable()
                top.addState(
                    intArrayOf(android.R.attr.state_selected),
                    layers,
                )
                top.addState(
                    intArrayOf(),
                    surface,
                )
                // Each view gets its own new drawables, since the lambda parameter named drawable
                // is the View itself.
                drawable.background = top
            }
        }
    }

    fun applyNavigationItemBackground(vararg items: View?) {
        val views = items.filterNotNull()
        // The first non-null view's context is used for every view. Empty or all-null input
        // returns here without doing anything.
        val context = views.firstOrNull()?.context ?: return
        val surface = ContextCompat.getColor(context, R.color.surface)
        // Every view gets a new SelectorBarDrawable built with the same colour, surface and bar
        // width.
        val barWidth = context.resources.getDimensionPixelSize(R.dimen.selector_bar_width)
        views.forEach { item ->
            item.background = SelectorBarDrawable(primaryColor, surface, barWidth)
        }
    }

    fun applyStatusBarColor(toolbar: Toolbar) {
        // Only a toolbar whose context is itself an Activity changes the status bar. Any other
        // context returns without effect.
        if (toolbar.context !is Activity) return
        FragmentUtils.setStatusBarColor(toolbar.context as Activity, primaryDarkColor)
    }

    fun tintPageIndicators(vararg indicators: PageIndicatorView) {
        indicators.forEach { it.setSelectedColor(secondaryColor) }
    }

    fun tintCircleLayouts(vararg layouts: CircleClippingLayout?) {
        layouts.filterNotNull().forEach { it.setBackgroundColor(secondaryColor) }
    }

    fun tintRadioButtons(vararg buttons: AppCompatRadioButton) {
        buttons.forEach {
            // The negative attribute means "not enabled", so disabled buttons are black and
            // enabled ones primaryColor. A new list is built for each button.
            CompoundButtonCompat.setButtonTintList(
                it,
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
                    intArrayOf(Color.BLACK, primaryColor),
                ),
            )
        }
    }

    fun tintPinFields(vararg fields: PinField?) {
        fields.filterNotNull().forEach { it.setFieldColor(primaryColor) }
    }

    fun tintCheckBoxes(vararg checkBoxes: TintableCompoundButton?) {
        checkBoxes.filterNotNull().forEach { checkBox ->
            checkBox.supportButtonTintList = checkBoxTintList
            // SRC_ATOP keeps the button drawable's alpha, so only its drawn pixels take the tint.
            checkBox.supportButtonTintMode = PorterDuff.Mode.SRC_ATOP
        }
    }

    fun tintSwitches(vararg switches: SwitchCompat) {
        switches.forEach { mySwitch ->
            mySwitch.tintSwitch(primaryColor)
        }
    }

    fun tintToolbars(vararg toolbars: Toolbar?) {
        toolbars.filterNotNull().forEach { toolbar ->
            applyStatusBarColor(toolbar)
            toolbar.setTitleTextColor(onPrimaryColor)
            // The background uses primaryDarkColor, the same colour applyStatusBarColor gives the
            // status bar.
            toolbar.setBackgroundColor(primaryDarkColor)
            val navIcon = toolbar.navigationIcon
            // For a LayerDrawable, only the layer with id R.id.icon is filtered and other layers
            // keep their colours. If that layer is missing, nothing is tinted.
            if (navIcon is LayerDrawable) {
                navIcon.findDrawableByLayerId(R.id.icon)
                    ?.setColorFilter(onPrimaryColor, PorterDuff.Mode.SRC_ATOP)
            } else {
                navIcon?.setColorFilter(onPrimaryColor, PorterDuff.Mode.SRC_ATOP)
            }
            toolbar.overflowIcon?.setColorFilter(onPrimaryColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Uses primaryDarkColor for the background and accentColor for the indicator and selected
     * text. TabTextColors derives the unselected text colour from accentColor.
     */
    fun tintTabLayouts(vararg tabLayouts: TabLayout?) {
        tabLayouts.filterNotNull().forEach { tab ->
            tab.setBackgroundColor(this.primaryDarkColor)
            tab.setSelectedTabIndicatorColor(this.accentColor)
            tab.setTabTextColors(TabTextColors.unselectedColorFor(this.accentColor), this.accentColor)
        }
    }

    /**
     * Same pattern as tintTabLayouts, but with primaryColor as the background and
     * tabIndicatorColor for the indicator and selected text.
     */
    fun applyTabLayoutColors(vararg tabLayouts: TabLayout?) {
        tabLayouts.filterNotNull().forEach { tab ->
            tab.setBackgroundColor(this.primaryColor)
            tab.setSelectedTabIndicatorColor(this.tabIndicatorColor)
            val selectionText = TabTextColors.unselectedColorFor(this.tabIndicatorColor)
            tab.setTabTextColors(selectionText, this.tabIndicatorColor)
        }
    }

    fun tintMenus(vararg menus: Menu?) {
        menus.filterNotNull().forEach { menu ->
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                MenuItemCompat.setIconTintList(menuItem, getMenuTintList())
                MenuItemCompat.setIconTintMode(menuItem, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    fun tintBackgrounds(vararg views: TintableBackgroundView?) {
        views.filterNotNull().forEach { view ->
            view.supportBackgroundTintList = tintColorList
            // Disabled views get a transparent tint, which under SRC_OVER leaves the background as
            // drawn.
            view.supportBackgroundTintMode = PorterDuff.Mode.SRC_OVER
        }
    }

    fun tintTextViews(vararg views: AppCompatTextView?) {
        views.filterNotNull().forEach { it.setTextColor(primaryColor) }
    }

    /**
     * Each button gets a new StateListDrawable, so the strokes follow the same pressed and normal
     * colours as the text.
     */
    fun applyLightButtonStyle(vararg buttons: AppCompatTextView?) {
        buttons.filterNotNull().forEach { button ->
            button.setTextColor(lightButtonTextColors)
            val strokeWidth = button.context.resources.getDimensionPixelSize(R.dimen.light_button_drawable_stroke)
            button.background = StateListDrawable().apply {
                // Looking up the pressed set returns the alpha-reduced primaryColor. The normal
                // lookup hits the catch-all and returns primaryColor, so the primaryColor fallback
                // is only used if no set matches.
                val pressedColor = lightButtonTextColors.getColorForState(stateColors[0], primaryColor)
                val normalColor = lightButtonTextColors.getColorForState(stateColors[1], primaryColor)
                addState(stateColors[0], createRoundedStrokeDrawable(strokeWidth, pressedColor))
                addState(stateColors[1], createRoundedStrokeDrawable(strokeWidth, normalColor))
            }
        }
    }

    /** A filled button in the primary colour, its text in the colour on primary. */
    fun styleButton(button: View) {
        // The tint list has one colour for every state. Views that are not TextViews only get the
        // background tint.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(primaryColor))
        (button as? android.widget.TextView)?.setTextColor(onPrimaryColor)
    }

    fun tintDialogs(vararg dialogs: androidx.appcompat.app.AlertDialog?) {
        dialogs.filterNotNull().forEach {
            // Styling is deferred to the dialog's show event. This replaces any show listener
            // already set on the dialog.
            it.setOnShowListener(DialogShowListener(it, this))
        }
    }

    fun styleCollapsingToolbars(vararg containers: WubCollapsingToolbar?) {
        containers.filterNotNull().forEach { container ->
            val toolbar = container.findViewById<Toolbar>(R.id.toolbar)
            // The container's own colours are set first, then the inner toolbar is tinted (status
            // bar included) along with its menu.
            container.themerToolbarContentColor = onPrimaryColor
            container.baseTitleColor = onPrimaryColor
            tintToolbars(toolbar)
            tintMenus(toolbar.menu)
        }
    }

    fun tintFastScroller(
        fastScrollerView: FastScrollerView?,
        thumbView: FastScrollerThumbView?,
    ) {
        // One list is shared by all three setters, and a null view is simply skipped.
        val tintList = ColorStateList.valueOf(primaryColor)
        fastScrollerView?.setIconColor(tintList)
        fastScrollerView?.setTextColor(tintList)
        thumbView?.setThumbColor(tintList)
    }

    // Pill-shaped outline: rectangle with very large corner radii
    private fun createRoundedStrokeDrawable(width: Int, strokeColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The eight values are the x and y radii of the four corners, all set to 500.
            cornerRadii = FloatArray(8) { 500f }
            setStroke(width, strokeColor)
        }
    }
}

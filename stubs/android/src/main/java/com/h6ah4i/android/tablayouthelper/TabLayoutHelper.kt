// Stand-in for the library TabLayoutHelper (com.h6ah4i.android.tablayouthelper), which Maven Central does not serve:
// only what the app calls, written from those calls.
package com.h6ah4i.android.tablayouthelper

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/** Chooses the tab mode of a TabLayout beside its ViewPager: fixed tabs while they all fit, scrollable when not. */
class TabLayoutHelper(private val tabLayout: TabLayout, viewPager: ViewPager) {

    private var autoAdjust = false
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> adjustTabMode() }

    init {
        viewPager.addOnAdapterChangeListener { _, _, _ -> tabLayout.post { adjustTabMode() } }
    }

    fun setAutoAdjustTabModeEnabled(enabled: Boolean) {
        autoAdjust = enabled
        tabLayout.removeOnLayoutChangeListener(layoutListener)
        if (enabled) {
            tabLayout.addOnLayoutChangeListener(layoutListener)
            adjustTabMode()
        }
    }

    private fun adjustTabMode() {
        val strip = tabLayout.getChildAt(0) as? ViewGroup
        if (!autoAdjust || strip == null || tabLayout.width == 0) return
        var needed = 0
        for (i in 0 until strip.childCount) {
            val tab = strip.getChildAt(i)
            tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            needed += tab.measuredWidth
        }
        val available = tabLayout.width - tabLayout.paddingLeft - tabLayout.paddingRight
        val mode = if (needed <= available) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        if (tabLayout.tabMode != mode) tabLayout.tabMode = mode
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import com.google.android.material.appbar.AppBarLayout

/** Helpers for the collapsing header of the details screens. */
object AppBarUtils {

    /** Whether the app bar is scrolled up as far as it goes. */
    fun isCollapsed(appBar: AppBarLayout): Boolean = -appBar.top >= appBar.totalScrollRange
}

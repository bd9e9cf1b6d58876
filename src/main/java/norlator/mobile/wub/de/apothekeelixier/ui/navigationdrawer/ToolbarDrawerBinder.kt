/*
 * Both public methods go through bindIcon, which returns null when there is no toolbar; otherwise
 * it sets the icon and click handling, and the caller then adds an IconMorphListener. The two
 * entry points differ only in what toggles the drawer (the crossfader, or the DrawerLayout at the
 * start edge) and in what reports its opening and closing. The icon state passed in is fixed at
 * bind time and decides both the click action and whether the icon morphs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.balysv.materialmenu.MaterialMenuDrawable
import com.mikepenz.materialdrawer.Drawer
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier

/**
 * Puts the burger/arrow icon on the toolbar: with the burger it opens and closes the drawer (morphing to the arrow
 * while the drawer is open), with the arrow it goes back.
 */
class ToolbarDrawerBinder(private val themer: ThemeColorApplier) {

    fun bindWithCrossfader(
        activity: AppCompatActivity,
        toolbar: Toolbar?,
        drawer: Drawer,
        crossfader: CrossfaderController,
        icon: MaterialMenuDrawable.IconState
    ) {
        // Without a toolbar there is no icon, so no morph listener is added.
        val menuIcon = bindIcon(activity, toolbar, icon) { crossfader.togglePanel() } ?: return
        crossfader.addDrawerListener(IconMorphListener(menuIcon, icon))
    }

    fun bindWithDrawerLayout(
        activity: AppCompatActivity,
        toolbar: Toolbar?,
        drawerLayout: DrawerLayout?,
        icon: MaterialMenuDrawable.IconState
    ) {
        // With a null drawerLayout a tap on the burger does nothing, and no listener is added
        // below.
        val menuIcon = bindIcon(activity, toolbar, icon) {
            drawerLayout?.let {
                if (it.isDrawerOpen(Gravity.START)) it.closeDrawer(Gravity.START) else it.openDrawer(Gravity.START)
            }
        } ?: return
        drawerLayout?.addDrawerListener(IconMorphListener(menuIcon, icon))
    }

    private fun bindIcon(
        activity: AppCompatActivity,
        toolbar: Toolbar?,
        icon: MaterialMenuDrawable.IconState,
        toggleDrawer: () -> Unit
    ): MaterialMenuDrawable? {
        toolbar ?: return null
        // Drawn in the on-primary colour so it shows against a toolbar of the primary colour.
        val menuIcon = MaterialMenuDrawable(activity, themer.getOnPrimaryColor(), MaterialMenuDrawable.Stroke.THIN)
        menuIcon.setIconState(icon)
        toolbar.navigationIcon = menuIcon
        toolbar.setNavigationOnClickListener {
            // The check uses the state bound here, not the state shown. While the drawer is open
            // and the burger has morphed into the arrow, a tap therefore still toggles, and so
            // closes, the drawer instead of going back.
            if (icon == MaterialMenuDrawable.IconState.BURGER) toggleDrawer() else activity.onBackPressed()
        }
        return menuIcon
    }

    /** Morphs the burger into the arrow while the drawer is open; other icons stay as they are. */
    private class IconMorphListener(
        private val menuIcon: MaterialMenuDrawable,
        private val icon: MaterialMenuDrawable.IconState
    ) : DrawerLayout.SimpleDrawerListener() {

        override fun onDrawerOpened(drawerView: View) {
            // A bound ARROW icon is left alone, so it keeps its back meaning while the drawer
            // moves.
            if (icon == MaterialMenuDrawable.IconState.BURGER) menuIcon.animateIconState(MaterialMenuDrawable.IconState.ARROW)
        }

        override fun onDrawerClosed(drawerView: View) {
            if (icon == MaterialMenuDrawable.IconState.BURGER) menuIcon.animateIconState(MaterialMenuDrawable.IconState.BURGER)
        }
    }
}

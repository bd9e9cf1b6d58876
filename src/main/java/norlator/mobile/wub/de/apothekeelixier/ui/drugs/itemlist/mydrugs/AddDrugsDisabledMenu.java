/*
 * Prepares the my-drugs options menu with the add entry hidden, because nothing here assigns
 * showAddDrugs and it stays at Java's default of false. The share entries follow showShareOptions
 * and the debug entry is always hidden. A null menu is ignored, and each item is skipped if the
 * menu lacks it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs;

import android.view.Menu;
import android.view.MenuItem;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class AddDrugsDisabledMenu implements MyDrugsMenu {

    private boolean showAddDrugs;

    @Override
    public boolean getShowAddDrugs() {
        return showAddDrugs;
    }

    @Override
    public void onPrepareMenu(Menu menu, boolean showShareOptions) {
        if (menu == null) return;

        MenuItem addMenuItem = menu.findItem(R.id.myDrugsAdd);
        if (addMenuItem != null) {
            // Reads the value through the getter, so the false field hides the add entry.
            addMenuItem.setVisible(getShowAddDrugs());
        }

        MenuItem shareTextMenuItem = menu.findItem(R.id.share_plain_text);
        if (shareTextMenuItem != null) {
            shareTextMenuItem.setVisible(showShareOptions);
        }

        MenuItem sharePdfMenuItem = menu.findItem(R.id.share_pdf);
        if (sharePdfMenuItem != null) {
            sharePdfMenuItem.setVisible(showShareOptions);
        }
        MenuItem debugOptionMenuItem = menu.findItem(R.id.debug_option);
        if (debugOptionMenuItem != null) {
            debugOptionMenuItem.setVisible(false);
        }
    }

}

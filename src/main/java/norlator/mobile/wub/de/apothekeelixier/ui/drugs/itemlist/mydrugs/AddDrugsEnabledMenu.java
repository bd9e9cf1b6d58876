/*
 * Prepares the my-drugs options menu with the add entry shown, because showAddDrugs is fixed at
 * true. Apart from that value it matches the disabled variant: the share entries follow
 * showShareOptions and the debug entry is always hidden. A null menu and missing items are
 * skipped.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs;

import android.view.Menu;
import android.view.MenuItem;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class AddDrugsEnabledMenu implements MyDrugsMenu {

    /**
     * The field is final and true, so getShowAddDrugs never returns false.
     */
    private final boolean showAddDrugs = true;

    @Override
    public boolean getShowAddDrugs() {
        return showAddDrugs;
    }

    @Override
    public void onPrepareMenu(Menu menu, boolean showShareOptions) {
        if (menu == null) return;

        MenuItem addMenuItem = menu.findItem(R.id.myDrugsAdd);
        if (addMenuItem != null) {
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

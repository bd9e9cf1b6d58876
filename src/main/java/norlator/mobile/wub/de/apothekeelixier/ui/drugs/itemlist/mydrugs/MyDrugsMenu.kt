package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import android.view.Menu

/** The options of the "my list" menu; the build decides whether items may be added. */
interface MyDrugsMenu {

    val showAddDrugs: Boolean

    fun onPrepareMenu(menu: Menu?, showShareOptions: Boolean)
}

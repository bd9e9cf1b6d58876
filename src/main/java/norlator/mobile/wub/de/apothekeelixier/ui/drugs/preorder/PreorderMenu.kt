package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.view.Menu
import android.view.MenuInflater

/** The options menu of the preorder screen, which depends on the pane shown. */
interface PreorderMenu {

    fun inflate(menu: Menu, inflater: MenuInflater)

    fun onPrepareMenu(menu: Menu)
}

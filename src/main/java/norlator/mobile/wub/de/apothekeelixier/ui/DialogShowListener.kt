package norlator.mobile.wub.de.apothekeelixier.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** Gives the buttons of [dialog] the pharmacy colour once it is shown (they exist only then). */
class DialogShowListener(
    private val dialog: AlertDialog,
    private val themer: ThemeColorApplier
) : DialogInterface.OnShowListener {

    override fun onShow(shown: DialogInterface) {
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .forEach { dialog.getButton(it)?.setTextColor(themer.getPrimaryColor()) }
    }
}

package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.content.DialogInterface

/** A dialog button that only closes the dialog. */
object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}

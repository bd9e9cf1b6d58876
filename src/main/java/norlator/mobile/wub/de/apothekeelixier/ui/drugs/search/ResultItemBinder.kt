/*
 * Builds the list rows that show recognised phrases in VoiceInputDialog; the factory passes the
 * dialog on to every holder so that a row tap can reach it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory

/** The rows of the recognised phrases in [VoiceInputDialog]. */
class ResultItemBinder(
    @LayoutRes private val layoutId: Int,
    clazz: Class<String>,
    private val dialog: VoiceInputDialog
) : ViewHolderFactory<String>(layoutId, clazz) {

    /**
     * Each holder gets the same layout that was given to the factory.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<String> = ResultItemHolder(layoutId, parent, dialog)
}

/** One recognised phrase; a tap hands it to the dialog. */
class ResultItemHolder(@LayoutRes layoutId: Int, parent: ViewGroup, val dialog: VoiceInputDialog) :
    ItemViewHolder<String>(layoutId, parent) {

    override fun bind(dataItem: String) {
        (itemView as TextView).text = dataItem
        // The listener is set again on every bind, so a recycled row reports its new phrase and
        // not the one it showed before.
        itemView.setOnClickListener(VoiceInputDialog.ResultClickListener(dataItem, this))
    }
}

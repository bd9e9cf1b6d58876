/*
 * Builds the rows of the settings list from SettingsItem values: createViewHolder makes a holder
 * for layoutId, and bind fills that holder each time it shows an item. A tap is not handled in the
 * row; it goes as an ItemEvent carrying the option through the fragment's eventManager, where the
 * fragment's subscriber decides which screen to show.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ItemEvent
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The rows of the settings list: the option's title, the shown one selected; a tap shows its screen. */
class ItemViewHolderFactory(
    @LayoutRes private val layoutId: Int,
    type: Class<SettingsItem>,
    private val fragment: SettingsListFragment
) : ViewHolderFactory<SettingsItem>(layoutId, type) {

    /**
     * Each call makes a new anonymous holder, and the list then rebinds that holder to other items
     * as it scrolls.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<SettingsItem> =
        object : ItemViewHolder<SettingsItem>(layoutId, parent) {
            override fun bind(dataItem: SettingsItem) {
                itemView.findViewById<TextView>(R.id.uiSettingsTitle).setText(dataItem.option.titleRes)
                // Set on every bind, both true and false, so a reused row does not keep the
                // selection of the item it showed before.
                itemView.isSelected = dataItem.isSelected
                // Replaced on each bind, so the listener always posts the option of the item that
                // is bound now, not the one the holder was made for.
                itemView.setOnClickListener { fragment.eventManager.post(ItemEvent(dataItem.option)) }
            }
        }
}

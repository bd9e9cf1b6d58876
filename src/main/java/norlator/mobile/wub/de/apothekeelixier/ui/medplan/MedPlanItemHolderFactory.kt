/*
 * Makes the view holders for medication plan rows. Each row is bound from a pair: whether the item
 * is on "my list", and the item itself. Title and subtitle come from the fragment's extractors, so
 * the fragment decides their text. The unchecked cast accepts any Class, and bind relies on the
 * items being such pairs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** A medication plan row: the item's title and subtitle from the fragment's extractors, and a mark when it is on "my list". */
@Suppress("UNCHECKED_CAST")
class MedPlanItemHolderFactory(
    private val layoutId: Int,
    parentUiModelClazz: Class<*>,
    private val fragment: MedPlanFragment
) : AbstractItemBinding<Pair<Boolean, Item>>(parentUiModelClazz as Class<Pair<Boolean, Item>>) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Pair<Boolean, Item>> =
        object : ItemViewHolder<Pair<Boolean, Item>>(layoutId, parent) {
            override fun bind(dataItem: Pair<Boolean, Item>) {
                val (onMyList, item) = dataItem
                itemView.findViewById<TextView>(R.id.uiMedPlanItemTitle).text = fragment.titleExtractor.getItemTitle(item)
                itemView.findViewById<TextView>(R.id.uiMedPlanItemSubtitle).text = fragment.subtitleExtractor.getItemSubtitle(item)
                // GONE leaves no space for the mark. It is set both ways because holders are
                // reused for other rows.
                itemView.findViewById<View>(R.id.uiMedPlanItemOnList).visibility = if (onMyList) View.VISIBLE else View.GONE
            }
        }
}

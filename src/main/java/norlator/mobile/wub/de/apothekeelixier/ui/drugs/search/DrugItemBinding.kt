/*
 * Binds each drug in the search results to a row that shows its name and the subtitle from the
 * fragment's extractor. A tap is passed on to the fragment's view model.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory

/** The rows of the search results: the drug's name and subtitle; a tap picks the drug. */
class DrugItemBinding(@LayoutRes private val layoutId: Int,
                      clazz: Class<Drug>,
                      private val fragment: DrugSearchFragment) : ViewHolderFactory<Drug>(layoutId, clazz) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Drug> = object : ItemViewHolder<Drug>(layoutId, parent) {
        override fun bind(dataItem: Drug) {
            itemView.findViewById<TextView>(R.id.title).text = dataItem.name
            // The fragment's subtitleExtractor and viewModel are read at bind time, so both must
            // be set before any row binds.
            itemView.findViewById<TextView>(R.id.subtitle).text = fragment.subtitleExtractor.getSubtitle(dataItem)
            // The listener is replaced on each bind, so a recycled row reports the drug it
            // currently shows.
            itemView.setOnClickListener { fragment.viewModel.onDrugSelected(dataItem) }
        }
    }
}

/*
 * Builds and handles the rows of a TeaserListLayout's teaser list. KnowledgeHolderFactory binds
 * TeaserItem rows itself, and NewsHolderFactory hands NewsItem rows to
 * TeaserListLayout.NewsViewHolder. ItemClickCallback reacts to a tapped row. All three share the
 * layout they are given and read its themer, article listener, selector flag and selection from
 * it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Rows of knowledge teasers: image and title, highlighted when selected. */
class KnowledgeHolderFactory(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<TeaserItem>,
    private val layout: TeaserListLayout
) : AbstractItemBinding<TeaserItem>(modelClass) {

    /**
     * Each call makes a new anonymous holder of layoutRes, and bind fills it again for every item
     * the reused row shows.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<TeaserItem> =
        object : ItemViewHolder<TeaserItem>(layoutRes, parent) {
            override fun bind(dataItem: TeaserItem) {
                itemView.findViewById<TextView>(R.id.uiKnowledgeLiText).text = dataItem.title
                val image = itemView.findViewById<ImageView>(R.id.uiKnowledgeLiImage)
                // A reused row may still have a load running for its earlier teaser. Cancelling
                // that load first keeps the old image from landing over this one.
                Picasso.get().cancelRequest(image)
                // An empty URL starts no load and shows the placeholder straight away.
                if (dataItem.imageUrl.isNotEmpty()) {
                    Picasso.get().load(dataItem.imageUrl).placeholder(R.drawable.ic_newsplaceholder).fit().centerCrop().into(image)
                } else {
                    image.setImageResource(R.drawable.ic_newsplaceholder)
                }
                val row = itemView.findViewById<LinearLayout>(R.id.uiKnowledgeLiLayout)
                // The selected state is set before the themer applies its selector background.
                // With no themer, the row keeps its own background.
                row.isSelected = dataItem.isSelected
                layout.themer?.applySelectorBackground(row)
            }
        }
}

/** Rows of news teasers, bound by [TeaserListLayout.NewsViewHolder]. */
class NewsHolderFactory(
    @LayoutRes private val layoutRes: Int,
    modelClass: Class<NewsItem>,
    private val layout: TeaserListLayout
) : AbstractItemBinding<NewsItem>(modelClass) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> =
        TeaserListLayout.NewsViewHolder(layout, parent, layoutRes)
}

/** A tapped teaser is handed to the list's listener and, where the list shows a selection, selected. */
class ItemClickCallback(private val layout: TeaserListLayout) : (DisplayableTeaserItem) -> Unit {

    override fun invoke(item: DisplayableTeaserItem) {
        // The listener hears of the tap before the row is selected, and the keyboard is hidden on
        // every tap, whether or not a selection is shown.
        layout.articleSelectedListener.invoke(item.id)
        if (layout.showSelector) {
            layout.selectItem(item.id)
        }
        ViewUtils.hideKeyboard(layout)
    }
}

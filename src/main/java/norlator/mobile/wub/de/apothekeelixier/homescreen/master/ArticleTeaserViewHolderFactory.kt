/*
 * Binds ArticleTeaser items into rows, inflated from the given layout, for the news list of the
 * master widget. Each bind writes the title into the text view and reads the news image size in
 * pixels. It then hands the row to MasterWidgetBuilder, which either loads the article image or
 * shows the placeholder.
 */
package norlator.mobile.wub.de.apothekeelixier.homescreen.master

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArticleTeaserViewHolderFactory(@LayoutRes val ressourceId: Int,
                                     modelClass: Class<ArticleTeaser>,
                                     private val builder: MasterWidgetBuilder) :
        AbstractItemBinding<ArticleTeaser>(modelClass) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<ArticleTeaser> = object : ItemViewHolder<ArticleTeaser>(ressourceId, parent) {
        override fun bind(dataItem: ArticleTeaser) {
            with(dataItem as ArticleTeaser) {
                itemView.findViewById<TextView>(R.id.uiKnowledgeLiText).text = title
                // The pixel size from the dimension resource is passed on to
                // ArticleImageConfigurator for the image request.
                val size = itemView.context.resources.getDimensionPixelSize(R.dimen.news_img_size)
                MasterWidgetBuilder.bindArticleTeaser(builder, itemView, this, size)
            }
        }
    }
}

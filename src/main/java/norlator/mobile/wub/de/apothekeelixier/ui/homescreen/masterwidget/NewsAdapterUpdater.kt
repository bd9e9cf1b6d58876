package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter

/** Shows the loaded news teasers in the master widget's news list. */
class NewsAdapterUpdater(private val adapter: TypedViewHolderAdapter<Any>) : Consumer<List<ArticleTeaser>> {
    override fun accept(news: List<ArticleTeaser>) = adapter.setItems(news)
}

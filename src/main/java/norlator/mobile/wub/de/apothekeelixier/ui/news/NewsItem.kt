/*
 * Wraps one news teaser for the news list, with its title, overhead line and image URL; its id
 * pairs the article id with the article type, which defaults to news.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.news

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId

/** Teaser of a news article: title, the line above it and its image. */
class NewsItem(
    val articleId: String,
    override val title: String,
    private val overhead: String,
    private val imageUrl: String,
    val articleClass: ArticleTypes = ArticleTypes.NEWS
) : DisplayableTeaserItem() {
    /**
     * Computed once when the item is built, from the article id and its type.
     */
    override val id: TeaserItemId = TeaserItemId(articleId, articleClass)

    fun overhead(): String = overhead

    fun imageUrl(): String = imageUrl
}

package norlator.mobile.wub.de.apothekeelixier.ui.displayable

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes

/** Identity of an article in a teaser list: its id and its type. */
data class TeaserItemId(
    val articleId: String,
    val articleTypes: ArticleTypes
) {
    val articleType: ArticleTypes
        get() = articleTypes

    fun matches(other: TeaserItemId): Boolean = articleId == other.articleId && articleTypes == other.articleTypes
}

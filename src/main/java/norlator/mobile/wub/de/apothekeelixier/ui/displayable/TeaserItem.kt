package norlator.mobile.wub.de.apothekeelixier.ui.displayable

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes

/** Teaser of a knowledge article (adviser, herbs, laboratory values, glossary, magazines). */
class TeaserItem(
    val articleId: String,
    val articleClass: ArticleTypes,
    override val title: String,
    val imageUrl: String = ""
) : DisplayableTeaserItem() {
    override val id: TeaserItemId = TeaserItemId(articleId, articleClass)
}

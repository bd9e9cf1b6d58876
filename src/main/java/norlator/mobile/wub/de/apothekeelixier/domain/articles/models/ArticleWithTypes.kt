package norlator.mobile.wub.de.apothekeelixier.domain.articles.models

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Article
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes

/** A loaded article with its type and whether it is shown in the big font. */
data class ArticleWithTypes(
    val articleType: ArticleTypes,
    val article: Article,
    val useBigFont: Boolean
)

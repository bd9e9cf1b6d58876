package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes

/** What a knowledge list hands on to an opened article: the language it is shown in. */
data class State(val detailsState: ArticleLanguageCodes = ArticleLanguageCodes.DE)

/*
 * Asks the article service for news teasers in German and keeps the first three. The stream is
 * returned without schedulers, as the interface's method name requires.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle0
import norlator.mobile.wub.de.apothekeelixier.modules.articles.business.ArticleService
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import javax.inject.Inject

/** The newest German news teasers for the home screen's master widget. */
class LoadHomeScreenNewsListUseCase @Inject constructor(
    private val articleService: ArticleService
) : IoMainSingle0<List<ArticleTeaser>> {

    /**
     * take keeps the service's order and never fails on short input: five teasers give the first
     * three, and two teasers give two.
     */
    override fun unscheduledStream(): Single<List<ArticleTeaser>> =
        articleService.getTeasers(ArticleTypes.NEWS, NEWS_LANGUAGE).map { it.take(MAX_NEWS) }

    companion object {
        private const val NEWS_LANGUAGE = "de"
        /**
         * The upper bound on teasers shown, applied after the service has answered.
         */
        private const val MAX_NEWS = 3
    }
}

package norlator.mobile.wub.de.apothekeelixier.modules.articles.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Article
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The content server's articles: news and the knowledge sections, in the language asked for (code such as "de"). */
interface ArticleService {

    /** Teasers of one article type, newest news first, knowledge articles by title. */
    @GET("content/articles")
    fun getTeasers(
        @Query("type") type: ArticleTypes,
        @Query("lang") languageCode: String
    ): Single<List<ArticleTeaser>>

    /** One article; 404 when there is none with this id and type. */
    @GET("content/articles/{type}/{id}")
    fun getArticle(
        @Path("type") type: ArticleTypes,
        @Path("id") id: String,
        @Query("lang") languageCode: String
    ): Single<Article>
}

package norlator.mobile.wub.de.apothekeelixier.homescreen.master

import androidx.annotation.DrawableRes
import norlator.mobile.wub.de.apothekeelixier.commons.ImageRequestBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser

/** Passed to load for news images: the teaser's image cropped to a square of [size] pixels, [placeholder] meanwhile. */
class ArticleImageConfigurator(
    private val article: ArticleTeaser,
    private val size: Int,
    @DrawableRes private val placeholder: Int
) : (ImageRequestBuilder) -> Unit {
    override operator fun invoke(imageRequestBuilder: ImageRequestBuilder) {
        imageRequestBuilder.url(article.image.mainImageUrl)
        imageRequestBuilder.width(size).height(size)
        imageRequestBuilder.cropped(true)
        imageRequestBuilder.placeholder(placeholder)
    }
}

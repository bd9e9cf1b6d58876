/*
 * Configures an image request for an offer: passed to ImageLoader.load, it sets the offer's image
 * URL and a placeholder drawable on the request builder.
 */
package norlator.mobile.wub.de.apothekeelixier.homescreen.master

import norlator.mobile.wub.de.apothekeelixier.commons.ImageRequestBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class OfferImageConfigurator(private val offer: Offer) : (ImageRequestBuilder) -> Unit {
    override operator fun invoke(imageRequestBuilder: ImageRequestBuilder) {
        imageRequestBuilder.url(offer.imageUrl)
        imageRequestBuilder.placeholder(R.drawable.ic_newsplaceholder)
    }
}

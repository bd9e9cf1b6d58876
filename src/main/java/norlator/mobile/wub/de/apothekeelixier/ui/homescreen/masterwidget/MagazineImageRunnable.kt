package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import norlator.mobile.wub.de.apothekeelixier.commons.ImageRequestBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

/** Passed to load for the newest magazine cover: the URL, cropped to the widget's scaled image frame, faded in. */
class MagazineImageRunnable(
    private val url: String,
    private val widget: HomeScreenWidget
) : (ImageRequestBuilder) -> Unit {

    override fun invoke(request: ImageRequestBuilder) {
        request.url(url)
        request.crossFade(true)
        widget.imageFrame?.let { frame ->
            request.width(
                (frame.width() * DimensionUtils.scaleFactor()).toInt()
            ).height(
                (frame.height() * DimensionUtils.scaleFactor()).toInt()
            )
            request.cropped(true)
        }
    }
}
